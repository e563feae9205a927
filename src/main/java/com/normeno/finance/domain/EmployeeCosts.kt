/*
 * Works out employee salary accruals, deductions and unpaid balances from salary history,
 * attendance and payments, and applies edits to a finance book. Every accrual figure builds on
 * grossAccrued: accrued subtracts deductions from it, and outstanding, summary and validate reuse
 * these sums. The save and delete functions build a changed employee and pass it through
 * saveEmployee. That function reruns validate over the whole employment book and returns a copied
 * book only if no payment checkpoint is overpaid.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object EmployeeCosts {
    fun grossAccrued(
        employee: Employee,
        from: LocalDate?,
        through: LocalDate,
    ): BigDecimal {
        // Sorting lets each version run until the day before the next version's effectiveFrom. For
        // example, versions starting on day 1 and day 11 give the first one days 1 to 10 when
        // through is later.
        val history = employee.salaries.sortedBy { it.effectiveFrom }
        return history.foldIndexed(BigDecimal.ZERO) { index, total, version ->
            val start = listOfNotNull(from, version.effectiveFrom, employee.startedOn).maxOrNull()!!
            val end = minOf(
                through,
                history.getOrNull(index + 1)?.effectiveFrom?.minusDays(1) ?: through,
            )
            // An inactive version adds nothing for its span, and an empty interval, such as a
            // window that ends before the version begins, is skipped.
            if (!version.active || start > end) return@foldIndexed total
            // Attendance days that don't count toward salary are left out of the paid days.
            total + version.dailyCost.multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(start, end) + 1 - employee.attendance.count { !it.countSalary && it.date in start..end }))
        }
    }

    /**
     * A null from means no lower bound, and both ends are inclusive.
     */
    fun deducted(employee: Employee, from: LocalDate?, through: LocalDate): BigDecimal =
        employee.deductions.filter { (from == null || it.date >= from) && it.date <= through }
            .sumOf { it.amount }

    fun deducted(
        book: EmploymentBook,
        from: LocalDate?,
        through: LocalDate,
    ): BigDecimal = book.employees.sumOf { deducted(it, from, through) }

    fun accrued(
        employee: Employee,
        from: LocalDate?,
        through: LocalDate,
    ): BigDecimal = grossAccrued(employee, from, through) - deducted(employee, from, through)

    fun accrued(book: EmploymentBook, from: LocalDate?, through: LocalDate): BigDecimal =
        book.employees.sumOf { accrued(it, from, through) }

    /**
     * Accrues each matching employee from the beginning (null from) and subtracts payments dated
     * up to through. A null employeeId covers everyone, and the result is floored at zero, so
     * overpayment shows as 0.
     */
    fun outstanding(
        book: EmploymentBook,
        employeeId: String? = null,
        through: LocalDate = LocalDate.now(),
    ): BigDecimal {
        val total = book.employees.filter { employeeId == null || it.id == employeeId }
            .sumOf { accrued(it, null, through) }
        val paid = book.payments.filter { (employeeId == null || it.employeeId == employeeId) && it.date <= through }
            .sumOf { it.amount }
        return (total - paid).max(BigDecimal.ZERO)
    }

    fun summary(book: FinanceBook, date: LocalDate): EmployeeDaySummary {
        val active = book.employment.employees.filter { it.activeOn(date) }
        // Counts cash outflows on that day whose category equals "Gaji", ignoring case, and for
        // which EmployeeCashLedger.linkedPaymentId returns null.
        val cash = book.cashOut.filter {
            it.date == date &&
                it.category.equals("Gaji", true) &&
                EmployeeCashLedger.linkedPaymentId(it.id) == null
        }.sumOf { it.amount }
        // The total starts from that cash sum and adds each employee's one-day accrual, so it
        // includes both. It sums every employee, not only the active list.
        val accrued = book.employment.employees.fold(cash) { total, employee ->
            total + accrued(employee, date, date)
        }
        return EmployeeDaySummary(active, accrued, cash)
    }

    fun validate(book: EmploymentBook) {
        book.employees.forEach { employee ->
            val checkpoints = (book.payments.filter { it.employeeId == employee.id }.map { it.date } +
                employee.deductions.map { it.date }).distinct().sorted()
            checkpoints.forEach { date ->
                val paid = book.payments.filter { it.employeeId == employee.id && it.date <= date }
                    .sumOf { it.amount } + deducted(employee, null, date)
                // For example, a gross of 100 against payments of 80 and deductions of 30 gives
                // 110 and throws.
                if (paid > grossAccrued(employee, null, date)) {
                    throw IllegalArgumentException(
                        "Pembayaran dan potongan ${employee.name} melebihi upah sampai $date. " +
                            "Koreksi pembayaran, potongan, atau tanggal berlaku gaji terlebih dahulu.",
                    )
                }
            }
        }
    }

    fun saveEmployee(book: FinanceBook, employee: Employee): FinanceBook {
        val employees = if (book.employment.employees.any { it.id == employee.id }) {
            book.employment.employees.map { if (it.id == employee.id) employee else it }
        } else book.employment.employees + employee
        val next = book.employment.copy(employees = employees)
        // If validate throws, the exception propagates and no changed book is returned.
        validate(next)
        return book.copy(employment = next)
    }

    fun saveAttendance(
        book: FinanceBook,
        employeeId: String,
        day: EmployeeAttendance,
    ): FinanceBook {
        // first throws NoSuchElementException when no employee has this id.
        val employee = book.employment.employees.first { it.id == employeeId }
        if (!employee.activeOn(day.date)) {
            throw IllegalArgumentException("Karyawan belum aktif pada tanggal ini. Periksa tanggal atau riwayat gaji.")
        }
        // Keeps at most one entry per date; the new day replaces any existing one.
        val attendance = (employee.attendance.filterNot { it.date == day.date } + day)
            .sortedBy { it.date }
        return saveEmployee(book, employee.copy(attendance = attendance))
    }

    fun saveDeduction(
        book: FinanceBook,
        employeeId: String,
        deduction: EmployeeDeduction,
    ): FinanceBook {
        val employee = book.employment.employees.first { it.id == employeeId }
        // A deduction with an existing id replaces it, and the list is ordered by date, then id.
        val deductions = (employee.deductions.filterNot { it.id == deduction.id } + deduction)
            .sortedWith(compareBy(EmployeeDeduction::date, EmployeeDeduction::id))
        return saveEmployee(book, employee.copy(deductions = deductions))
    }

    fun deleteDeduction(
        book: FinanceBook,
        employeeId: String,
        deductionId: String,
    ): FinanceBook {
        val employee = book.employment.employees.first { it.id == employeeId }
        return saveEmployee(
            book,
            employee.copy(deductions = employee.deductions.filterNot { it.id == deductionId }),
        )
    }
}
