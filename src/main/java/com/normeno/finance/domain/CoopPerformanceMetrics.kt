/*
 * Bundles HDP percent, cost per egg kg and FCR; any may be null.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

data class CoopPerformanceMetrics(
    val hdpPercent: BigDecimal?,
    val hppPerKg: BigDecimal?,
    val fcr: BigDecimal?,
)
