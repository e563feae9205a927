/*
 * Immutable per-month record of revenue, cash in and out, gross profit, per-kilogram figures and
 * kilogram volumes. Only the three per-kilogram values are nullable, so those alone may be absent.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.YearMonth

data class MonthlyMetrics(
    val month: YearMonth,
    val salesRevenue: BigDecimal,
    val cashIn: BigDecimal,
    val cashOut: BigDecimal,
    val hppPerKg: BigDecimal?,
    val sellingPricePerKg: BigDecimal?,
    val marginPerKg: BigDecimal?,
    val grossProfit: BigDecimal,
    val salesKg: BigDecimal,
    val productionKg: BigDecimal,
)
