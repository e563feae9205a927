/*
 * Shows the employees kept in book.employment as a scrolling list: a summary card with the total
 * unpaid wages through [date], then one card per employee. Cards do not change the book
 * themselves; their callbacks set the page's form or deleting state, and that state opens either
 * one form sheet or the delete dialog. Each sheet builds a changed FinanceBook with EmployeeCosts
 * or EmployeeCashLedger inside saveOrShow and hands it to onSave. A sheet closes only when
 * saveOrShow reports success; otherwise the refusal appears as the sheet's error. A payment id set
 * from outside opens that payment's sheet once and is then cleared.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeAttendance
import com.normeno.finance.domain.EmployeeAttendanceStatus
import com.normeno.finance.domain.EmployeeCashLedger
import com.normeno.finance.domain.EmployeeCosts
import com.normeno.finance.domain.EmployeeDeduction
import com.normeno.finance.domain.EmployeePayment
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.EmployeeSalaryType
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/** Which sheet the employees page shows: [kind] for [employeeId] (null: a new employee), [itemId] an existing payment. */
private data class EmployeeForm(val kind: String, val employeeId: String?, val itemId: String? = null)

/**
 * EMPLOYEES: each employee with the salary, the day's attendance, the deductions, the wage
 * payments and the unpaid wages through [date]; the records are made on [date]. [focusedPaymentId]
 * opens that wage payment (a cash-out opened from the records). Without [canEdit] (an employee's
 * account, whose upload carries no employment data) the page only shows.
 */
@Composable
fun EmployeesPage(
    book: FinanceBook,
    date: LocalDate,
    busy: Boolean,
    canEdit: Boolean,
    focusedPaymentId: MutableState<String?>,
    onSave: (FinanceBook) -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The open sheet, or null when none is open; since it is a single value, opening one sheet
     * replaces whichever was open.
     */
    var form by remember { mutableStateOf<EmployeeForm?>(null) }
    /**
     * The deduction waiting for confirmation, as (employee id, deduction id); null hides the
     * dialog.
     */
    var deleting by remember { mutableStateOf<Pair<String, String>?>(null) }
    /**
     * Keyed on the requested id, so it runs again each time the id changes. That includes the
     * change to null made below, and on that run no payment matches and nothing opens. The effect
     * does not check canEdit, so a read-only account can still open the sheet; PaymentSheet is
     * then passed busy = true.
     */
    LaunchedEffect(focusedPaymentId.value) {
        val payment = book.employment.payments.firstOrNull { it.id == focusedPaymentId.value } ?: return@LaunchedEffect
        form = EmployeeForm("payment", payment.employeeId, payment.id)
        // Clearing the request stops it from opening again. An id that matches no payment returns
        // early above and stays set.
        focusedPaymentId.value = null
    }
    val employment = book.employment
    LazyColumn(
        modifier.fillMaxSize().testTag("employees_list"),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 88.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    employeeIcon()
                    // Called without an employee id, so the total covers every employee; each card
                    // below shows only its own employee's share.
                    Metric("Upah belum dibayar", rupiah(EmployeeCosts.outstanding(employment, through = date)), "sampai ${dateLabel(date)}")
                }
                if (canEdit) {
                    // A null employee id tells EmployeeSheet to create a new employee rather than
                    // edit one.
                    AppButton({ form = EmployeeForm("employee", null) }, Modifier.fillMaxWidth().testTag("employee_add"), enabled = !busy) {
                        Text("Tambah karyawan")
                    }
                }
            }
        }
        // Shown below the summary card, which stays visible even when there are no employees.
        if (employment.employees.isEmpty()) item { EmptyState("Belum ada karyawan.") }
        // Keyed by employee id, so each card keeps its place and its remembered state when the
        // list changes.
        items(employment.employees, key = { it.id }) { employee ->
            EmployeeCard(book, employee, date, busy, canEdit, { kind, item -> form = EmployeeForm(kind, employee.id, item) }) {
                deleting = employee.id to it
            }
        }
    }
    /**
     * The kind strings must match the ones EmployeeCard passes. Any unknown kind falls through to
     * PaymentSheet. The !! holds because every form other than "employee" gets an employee id,
     * either from the card or from the focused payment.
     */
    form?.let { open ->
        val close = { form = null }
        when (open.kind) {
            "employee" -> EmployeeSheet(book, open.employeeId, date, busy, onSave, close)
            "attendance" -> AttendanceSheet(book, open.employeeId!!, date, busy, onSave, close)
            "deduction" -> DeductionSheet(book, open.employeeId!!, date, busy, onSave, close)
            else -> PaymentSheet(book, open.employeeId!!, open.itemId, date, busy || !canEdit, onSave, close)
        }
    }
    /**
     * Destructures the (employee id, deduction id) pair set by the card's delete button.
     */
    deleting?.let { (employeeId, deductionId) ->
        DeleteConfirmDialog({ deleting = null }) {
            // Cleared before saving, so the dialog closes whether or not the delete is accepted;
            // the empty error handler means a refused delete shows no message.
            deleting = null
            saveOrShow(onSave, {}) { EmployeeCosts.deleteDeduction(book, employeeId, deductionId) }
        }
    }
}

/**
 * One employee as of [date]: the salary and attendance for that day, the unpaid wages, every
 * deduction, and every payment with the newest first. Taps are reported through onOpen(kind,
 * itemId) and onDeleteDeduction.
 */
@Composable
private fun EmployeeCard(
    book: FinanceBook,
    employee: Employee,
    date: LocalDate,
    busy: Boolean,
    canEdit: Boolean,
    onOpen: (kind: String, itemId: String?) -> Unit,
    onDeleteDeduction: (String) -> Unit,
) {
    // Null when no salary is in effect on [date]; the card then shows "Belum berlaku".
    val salary = employee.salaryOn(date)
    val attendance = employee.attendanceOn(date)
    SurfaceCard(Modifier.testTag("employee_${employee.id}")) {
        Text(employee.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        DetailRow("Posisi", employee.position)
        DetailRow("Gaji", salary?.let { "${rupiah(it.amount)} · ${it.salaryType.label}" } ?: "Belum berlaku")
        DetailRow(
            "Kehadiran ${dateLabel(date)}",
            attendance?.let { "${it.status.label} · ${if (it.countSalary) "gaji dihitung" else "gaji tidak dihitung"}" } ?: "Belum dicatat",
            Modifier.testTag("employee_attendance_${employee.id}"),
        )
        // Unpaid wages for this employee alone, through [date].
        DetailRow("Upah belum dibayar", rupiah(EmployeeCosts.outstanding(book.employment, employee.id, date)), Modifier.testTag("employee_outstanding_${employee.id}"))
        // Lists all of the employee's deductions, not only those made on [date].
        employee.deductions.forEach { deduction ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Potongan ${dateLabel(deduction.date)} · ${deduction.reason} · ${rupiah(deduction.amount)}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (canEdit) {
                    AppIconButton({ onDeleteDeduction(deduction.id) }, Modifier.testTag("deduction_delete_${deduction.id}"), enabled = !busy) {
                        Icon(Icons.Rounded.DeleteOutline, "Hapus potongan", Modifier.size(19.dp))
                    }
                }
            }
        }
        // Payments come from the shared employment list, filtered to this employee. Tapping a
        // payment opens its sheet only when canEdit is true.
        book.employment.payments.filter { it.employeeId == employee.id }.sortedByDescending { it.date }.forEach { payment ->
            Text(
                "Dibayar ${dateLabel(payment.date)} · ${rupiah(payment.amount)}",
                Modifier.fillMaxWidth().testTag("payment_${payment.id}").clickable(enabled = canEdit) { onOpen("payment", payment.id) },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (canEdit) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each kind here must match a branch in EmployeesPage. "employee" together with
                // this employee's id opens the edit form, not the new-employee form.
                listOf("employee" to "Ubah", "attendance" to "Kehadiran", "deduction" to "Potongan", "payment" to "Bayar upah").forEach { (kind, label) ->
                    OutlinedButton({ onOpen(kind, null) }, Modifier.testTag("${kind}_open_${employee.id}"), enabled = !busy) { Text(label) }
                }
            }
        }
    }
}

/** A new employee, or [employeeId]'s name, position and salary; a changed salary takes effect on [date]. */
@Composable
private fun EmployeeSheet(book: FinanceBook, employeeId: String?, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    // Null when employeeId is null or unknown; the sheet then creates a new employee.
    val existing = book.employment.employees.firstOrNull { it.id == employeeId }
    // Uses the salary in effect on [date]. If none is in effect yet, for example when every salary
    // starts after [date], it takes the one with the latest effectiveFrom.
    val current = existing?.let { it.salaryOn(date) ?: it.salaries.maxBy { salary -> salary.effectiveFrom } }
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    // A new employee's position starts as "Kandang".
    var position by remember { mutableStateOf(existing?.position ?: "Kandang") }
    // Shown with a comma as the decimal separator, so 1500000.50 appears as "1500000,50".
    var amount by remember { mutableStateOf(current?.amount?.toPlainString()?.replace('.', ',').orEmpty()) }
    var type by remember { mutableStateOf(current?.salaryType ?: EmployeeSalaryType.MONTHLY) }
    var error by remember { mutableStateOf<String?>(null) }
    FormSheet(if (existing == null) "Tambah karyawan" else "Ubah karyawan", "employee", error, busy, onClose, onSave = {
        val saved = saveOrShow(onSave, { error = it }) {
            // A blank or unreadable amount is saved as zero.
            val value = parseNumber(amount) ?: BigDecimal.ZERO
            // compareTo treats 100 and 100.00 as equal. When amount and type are unchanged, the
            // history is kept exactly as it is. existing!! holds because current is non-null only
            // when existing is.
            val salaries = if (current != null && current.amount.compareTo(value) == 0 && current.salaryType == type) {
                existing!!.salaries
            } else {
                // Otherwise a salary starting on [date] is added, and it replaces any salary
                // already starting that same day. For example, with a salary from January 1 and an
                // edit on March 1, the history ends up with both. A new employee's history is just
                // this one salary.
                existing?.salaries.orEmpty().filterNot { it.effectiveFrom == date } + EmployeeSalary(date, value, salaryType = type)
            }
            // A new employee gets a random UUID and starts on [date].
            val employee = existing?.copy(name = name.trim(), position = position.trim(), salaries = salaries)
                ?: Employee(UUID.randomUUID().toString(), name.trim(), position.trim(), startedOn = date, salaries = salaries)
            EmployeeCosts.saveEmployee(book, employee)
        }
        if (saved) onClose()
    }) {
        InputField("Nama", "employee_name", name, { name = it })
        InputField("Posisi", "employee_position", position, { position = it })
        InputField("Gaji", "employee_salary", amount, { amount = it }, decimal = true)
        // The chosen segment label is mapped back to its enum value by label, so the labels must
        // be distinct.
        AppSegments(EmployeeSalaryType.entries.map { it.label }, type.label, { label -> type = EmployeeSalaryType.entries.first { it.label == label } }, { "employee_salary_$it" })
        // The full salary history, with the newest start first.
        existing?.salaries?.sortedByDescending { it.effectiveFrom }?.forEach {
            DetailRow("Sejak ${dateLabel(it.effectiveFrom)}", "${rupiah(it.amount)} · ${it.salaryType.label}")
        }
    }
}

/**
 * Records one employee's attendance on [date]. It prefills any record already made for that day;
 * otherwise it starts at WORKING with the salary counted.
 */
@Composable
private fun AttendanceSheet(book: FinanceBook, employeeId: String, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    // first throws when the employee is not in the book.
    val existing = book.employment.employees.first { it.id == employeeId }.attendanceOn(date)
    var status by remember { mutableStateOf(existing?.status ?: EmployeeAttendanceStatus.WORKING) }
    var countSalary by remember { mutableStateOf(existing?.countSalary ?: true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saving sends an attendance dated [date] to EmployeeCosts.saveAttendance; the sheet closes
    // only on success.
    FormSheet("Kehadiran ${dateLabel(date)}", "attendance", error, busy, onClose, onSave = {
        if (saveOrShow(onSave, { error = it }) { EmployeeCosts.saveAttendance(book, employeeId, EmployeeAttendance(date, status, countSalary)) }) onClose()
    }) {
        AppSegments(EmployeeAttendanceStatus.entries.map { it.label }, status.label, { label -> status = EmployeeAttendanceStatus.entries.first { it.label == label } }, { "attendance_$it" })
        // The whole row toggles the box. The Checkbox itself has no handler, so taps on it reach
        // the row.
        Row(Modifier.clickable { countSalary = !countSalary }.testTag("attendance_count"), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(countSalary, null)
            Text("Gaji dihitung")
        }
    }
}

/**
 * Each save adds a new deduction on [date] with a fresh UUID; this sheet never edits an existing
 * deduction.
 */
@Composable
private fun DeductionSheet(book: FinanceBook, employeeId: String, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    FormSheet("Potongan gaji ${dateLabel(date)}", "deduction", error, busy, onClose, onSave = {
        val saved = saveOrShow(onSave, { error = it }) {
            // A blank or unreadable amount becomes zero, and the reason is trimmed.
            val deduction = EmployeeDeduction(UUID.randomUUID().toString(), date, parseNumber(amount) ?: BigDecimal.ZERO, reason.trim())
            EmployeeCosts.saveDeduction(book, employeeId, deduction)
        }
        if (saved) onClose()
    }) {
        InputField("Potongan", "deduction_amount", amount, { amount = it }, decimal = true)
        InputField("Alasan", "deduction_reason", reason, { reason = it })
    }
}

/** A new wage payment on [date], or the existing [paymentId] with its delete. */
@Composable
private fun PaymentSheet(book: FinanceBook, employeeId: String, paymentId: String?, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    // Null for a new payment, when paymentId is null.
    val existing = book.employment.payments.firstOrNull { it.id == paymentId }
    var amount by remember { mutableStateOf(existing?.amount?.toPlainString()?.replace('.', ',').orEmpty()) }
    var notes by remember { mutableStateOf(existing?.notes.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // An existing payment keeps its own date; a new one is dated on the page's date. This date
    // also sets the unpaid total shown below.
    val payDate = existing?.date ?: date
    // A delete action is offered only for an existing payment. It goes through
    // EmployeeCashLedger.delete and closes the sheet on success.
    FormSheet(
        "Pembayaran upah ${dateLabel(payDate)}", "payment", error, busy, onClose,
        onSave = {
            val saved = saveOrShow(onSave, { error = it }) {
                // Reuses the existing id when there is one, so the saved payment carries the same
                // id as the one opened.
                val payment = EmployeePayment(existing?.id ?: UUID.randomUUID().toString(), employeeId, payDate, parseNumber(amount) ?: BigDecimal.ZERO, notes.trim())
                EmployeeCashLedger.save(book, payment)
            }
            if (saved) onClose()
        },
        onDelete = existing?.let { { if (saveOrShow(onSave, { error = it }) { EmployeeCashLedger.delete(book, it.id) }) onClose() } },
    ) {
        // The employee's unpaid wages through the payment's date, not through the page's date.
        DetailRow("Upah belum dibayar", rupiah(EmployeeCosts.outstanding(book.employment, employeeId, payDate)))
        InputField("Nominal", "payment_amount", amount, { amount = it }, decimal = true)
        InputField("Catatan", "payment_notes", notes, { notes = it })
    }
}
