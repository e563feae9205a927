/*
 * One dated feeding trend value; cost and price may be absent.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class FeedingTrendPoint(
    val date: LocalDate,
    val totalCost: BigDecimal?,
    val pricePerKg: BigDecimal?,
)
