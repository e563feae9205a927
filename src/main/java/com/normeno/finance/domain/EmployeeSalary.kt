/*
 * Salary from a date, paid monthly or daily, with conversions used in validation and costing.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class EmployeeSalary(
    val effectiveFrom: LocalDate,
    val amount: BigDecimal,
    val active: Boolean = true,
    val salaryType: EmployeeSalaryType = EmployeeSalaryType.MONTHLY
) {
    init {
        require(validEmploymentDate(effectiveFrom)) { "Tanggal berlaku harus antara tahun 1000 dan 9999." }
        // The monthly equivalent is checked too, so a daily amount whose 30-fold reaches the limit
        // is rejected even though it passes alone.
        require(validSalary(amount) && validSalary(monthlySalary)) {
            "Nominal gaji harus positif, maksimal 4 desimal, dan setara gaji bulanan kurang dari 10.000.000.000.000.000."
        }
    }
    // A month is counted as 30 days when converting between daily and monthly salaries.
    val monthlySalary: BigDecimal
        get() = if (salaryType == EmployeeSalaryType.DAILY) amount.multiply(BigDecimal("30")) else amount
    /**
     * Monthly amounts are divided by 30 to four decimals, half-up, e.g. 1000 gives 33.3333.
     */
    val dailyCost: BigDecimal
        get() = if (salaryType == EmployeeSalaryType.DAILY) amount else amount.divide(BigDecimal("30"), 4, RoundingMode.HALF_UP)
}
