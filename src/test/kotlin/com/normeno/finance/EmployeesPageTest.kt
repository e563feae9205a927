package com.normeno.finance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.EmployeeSalaryType
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The EMPLOYEES page through MainActivity against the stand-in, as the owner keeps the wages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class EmployeesPageTest {
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /** Sari, paid Rp 100.000 a day from today, on the server; the page open on today. */
    private fun openWithSari() {
        val today = LocalDate.now()
        val sari = Employee("e1", "Sari", startedOn = today, salaries = listOf(EmployeeSalary(today, BigDecimal("100000"), salaryType = EmployeeSalaryType.DAILY)))
        session.seed { it.copy(employment = it.employment.copy(employees = listOf(sari))) }
        session.open("employees")
        // Waiting for the outstanding amount makes sure Sari is on the page before any dialog
        // opens.
        session.awaitIn("employee_outstanding_e1", "Rp 100.000")
    }

    @Test
    fun ownerAddsAnEmployeeWithASalary() {
        session.open("employees")
        session.tap("employee_add")
        session.type("employee_name", "Joko")
        session.type("employee_salary", "3000000")
        session.tap("employee_save")
        // No salary type is chosen, so the form's default shows as Bulanan.
        session.await(hasText("Rp 3.000.000 · Bulanan"))
        val joko = session.ownerBook().employment.employees.single()
        assertEquals("Joko", joko.name)
        // compareTo ignores the stored scale; salaryOn looks up the salary in force today.
        assertEquals(0, BigDecimal("3000000").compareTo(joko.salaryOn(LocalDate.now())!!.amount))
    }

    @Test
    fun leaveWithoutPayTakesTheDayOffTheWages() {
        openWithSari()
        session.tap("attendance_open_e1")
        session.tap("attendance_Izin")
        // attendance_count takes the day out of the wage count, so the one owed day drops from Rp
        // 100.000 to Rp 0.
        session.tap("attendance_count")
        session.tap("attendance_save")
        session.awaitIn("employee_attendance_e1", "Izin · gaji tidak dihitung")
        session.awaitIn("employee_outstanding_e1", "Rp 0")
    }

    @Test
    fun deductionLowersTheWagesUntilItIsDeleted() {
        openWithSari()
        session.tap("deduction_open_e1")
        session.type("deduction_amount", "10000")
        session.type("deduction_reason", "Kasbon")
        session.tap("deduction_save")
        // 100.000 − 10.000 = 90.000 while the deduction stands.
        session.awaitIn("employee_outstanding_e1", "Rp 90.000")
        // The delete icon is clicked through its semantic action, then the confirmation dialog's
        // Hapus button removes the deduction.
        compose.onNodeWithContentDescription("Hapus potongan").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Hapus").performClick()
        session.awaitIn("employee_outstanding_e1", "Rp 100.000")
        assertEquals(emptyList<Any>(), session.ownerBook().employment.employees.single().deductions)
    }

    @Test
    fun paidWagesLeaveTheRestUnpaid() {
        openWithSari()
        session.tap("payment_open_e1")
        session.type("payment_amount", "40000")
        session.tap("payment_save")
        // 100.000 − 40.000 = 60.000 left unpaid.
        session.awaitIn("employee_outstanding_e1", "Rp 60.000")
        // The payment is a wage cash-out of the day.
        val book = session.ownerBook()
        assertEquals("Pembayaran upah Sari", book.cashOut.single { it.category == "Gaji" }.description)
    }

    @Test
    fun refusedDeductionAndOverpaymentShowTheirReasons() {
        openWithSari()
        session.tap("deduction_open_e1")
        session.type("deduction_amount", "10000")
        session.tap("deduction_save")
        // A deduction without a reason is refused with the reason-length message.
        session.awaitIn("deduction_error", "Isi alasan potongan, maksimal 4.000 karakter.")
        compose.onNodeWithText("Batal").performClick()
        session.tap("payment_open_e1")
        // 150.000 exceeds the 100.000 earned up to today, so the payment is refused.
        session.type("payment_amount", "150000")
        session.tap("payment_save")
        session.awaitIn("payment_error", "Pembayaran dan potongan Sari melebihi upah sampai ${LocalDate.now()}.")
        // The refused payment leaves the employment payments empty.
        assertEquals(emptyList<Any>(), session.ownerBook().employment.payments)
    }
}
