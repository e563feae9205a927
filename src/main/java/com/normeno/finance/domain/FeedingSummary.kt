/*
 * Holds one day's feed consumption figures as precomputed values, and the report sums its totals,
 * mixes, daily consumptions and premix entries. The price, population and ratio fields may be
 * null, but the totals may not.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class FeedingSummary(
    val date: LocalDate,
    val entries: List<FeedConsumption>,
    val totalKg: BigDecimal,
    val totalCost: BigDecimal,
    val equivalentSacks: BigDecimal,
    val averagePricePerKg: BigDecimal?,
    val population: Long?,
    val gramsPerBird: BigDecimal?,
    val productionKg: BigDecimal,
    val costPerEggKg: BigDecimal?,
    val mixes: List<FeedMix> = emptyList(),
    val dailyConsumptions: List<FeedDailyConsumption> = emptyList(),
    val activeCoopCodes: List<String> = emptyList(),
)
