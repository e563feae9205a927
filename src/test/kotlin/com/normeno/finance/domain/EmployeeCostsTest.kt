/*
 * Checks EmployeeCosts and EmployeeCashLedger on one book from staffed(), which has a monthly
 * salary from 1 March, an unpaid leave day on 5 March and a 50,000 deduction on 6 March. It checks
 * accrued and outstanding wages, the daily report after a linked salary payment, and the refusals
 * for overpayment, early attendance and a large deduction.
 */
package com.normeno.finance.domain

import com.normeno.finance.domain.SmallBook.MAR5
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.LocalDate

class EmployeeCostsTest {
    private val mar1 = LocalDate.of(2025, 3, 1)
    private val mar8 = LocalDate.of(2025, 3, 8)
    private val mar10 = LocalDate.of(2025, 3, 10)

    /**
     * Each save returns a FinanceBook that the next call takes, so the employee, the leave day and
     * the deduction end up in one book.
     */
    private fun staffed(): FinanceBook {
        // 3,000,000 a month is 100,000 a day.
        val hired = EmployeeCosts.saveEmployee(FinanceBook(), Employee("e1", "Eko", salaries = listOf(EmployeeSalary(mar1, d("3000000")))))
        // countSalary = false makes the leave day unpaid, which removes one day's 100,000 from the
        // accrual.
        val onLeave = EmployeeCosts.saveAttendance(hired, "e1", EmployeeAttendance(MAR5, EmployeeAttendanceStatus.LEAVE, countSalary = false))
        return EmployeeCosts.saveDeduction(onLeave, "e1", EmployeeDeduction("k1", LocalDate.of(2025, 3, 6), d("50000"), "Kasbon"))
    }

    @Test
    fun accruedLessUnpaidDaysDeductionsAndPaymentsIsOutstanding() {
        val paid = EmployeeCashLedger.save(staffed(), EmployeePayment("p1", "e1", mar8, d("400000")))
        // 10 days − 1 unpaid leave day = 900,000, less a 50,000 deduction
        assertAmount("850000", EmployeeCosts.accrued(paid.employment, mar1, mar10))
        // The 850,000 accrued less the 400,000 paid on the 8th leaves 450,000.
        assertAmount("450000", EmployeeCosts.outstanding(paid.employment, through = mar10))
        // The linked salary cash-out is not counted again as overhead on the payment day.
        val day = FinanceCalculator.dailyReport(paid, mar8)
        assertAmount("100000", day.overheadCost)
        assertAmount("100000", day.employeeCost)
        assertAmount("400000", day.cashOut)
    }

    @Test
    fun paymentsBeyondWagesAndAttendanceBeforeHiringAreRefused() {
        val book = staffed()
        // Only 7 paid days (700,000) by the 8th.
        assertThrows(IllegalArgumentException::class.java) {
            EmployeeCashLedger.save(book, EmployeePayment("p1", "e1", mar8, d("2000000")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // 1 February falls before the salary's start on 1 March.
            EmployeeCosts.saveAttendance(book, "e1", EmployeeAttendance(LocalDate.of(2025, 2, 1), EmployeeAttendanceStatus.WORKING))
        }
        assertThrows(IllegalArgumentException::class.java) {
            EmployeeCosts.saveDeduction(book, "e1", EmployeeDeduction("k2", mar1, d("500000"), "Denda"))
        }
    }
}
