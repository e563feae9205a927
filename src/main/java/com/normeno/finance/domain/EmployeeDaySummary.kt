/*
 * Summarises one day's employee costs, rounding derived values half-up to four decimals.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode

data class EmployeeDaySummary(
    val active: List<Employee>,
    val total: BigDecimal,
    val legacyCost: BigDecimal
) {
    /**
     * Null with no active employees; otherwise (total - legacyCost) / count, e.g. (100 - 10) / 3 =
     * 30.0000.
     */
    val averageRate: BigDecimal? get() = active.takeIf { it.isNotEmpty() }?.let {
        (total - legacyCost).divide(BigDecimal.valueOf(it.size.toLong()), 4, RoundingMode.HALF_UP)
    }
    /**
     * Null unless totalCost is positive, so the division never hits zero.
     */
    fun percentageOf(totalCost: BigDecimal): BigDecimal? =
        if (totalCost.signum() <= 0) null else total.multiply(BigDecimal("100"))
            .divide(totalCost, 4, RoundingMode.HALF_UP)
}
