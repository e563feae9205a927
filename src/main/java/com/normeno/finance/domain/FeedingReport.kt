/*
 * Rolls a list of per-day feeding summaries up into report-wide figures: weight, cost, batch
 * count, premix cost, mixed weight and cost, and per-kg and per-sack prices. Every value is
 * computed once when the object is built and is never recomputed.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class FeedingReport(
    val start: LocalDate?,
    val end: LocalDate?,
    val days: List<FeedingSummary>,
) {
    val totalKg: BigDecimal = days.fold(BigDecimal.ZERO) { acc, day -> acc.add(day.totalKg) }
    val totalCost: BigDecimal = days.fold(BigDecimal.ZERO) { acc, day -> acc.add(day.totalCost) }
    /**
     * Batches are not stored per day, so they are summed from each day's mixes.
     */
    val totalBatches: BigDecimal = days.fold(BigDecimal.ZERO) { acc, day ->
        acc.add(day.mixes.fold(BigDecimal.ZERO) { mixAcc, mix -> mixAcc.add(mix.batches) })
    }

    // Premix cost from daily consumptions plus the cost of premix ingredient entries
    val premixCost: BigDecimal = days.fold(BigDecimal.ZERO) { acc, day ->
        acc.add(day.dailyConsumptions.fold(BigDecimal.ZERO) { cacc, item -> cacc.add(item.premixCost) })
    }.add(
        days.fold(BigDecimal.ZERO) { acc, day ->
            acc.add(day.entries.filter { it.ingredient == FeedIngredient.PREMIX }.fold(BigDecimal.ZERO) { eacc, item -> eacc.add(item.cost) })
        },
    )
    val sacks50Kg: BigDecimal = totalKg.divide(KG_PER_SACK, 8, RoundingMode.HALF_UP)
    /**
     * Null when total weight is zero, which avoids dividing by zero; for example, a cost of 120
     * over 40 kg gives 3.00000000.
     */
    val pricePerKg: BigDecimal? = if (totalKg.signum() > 0) totalCost.divide(totalKg, 8, RoundingMode.HALF_UP) else null
    val pricePerSack: BigDecimal? = if (totalKg.signum() > 0) {
        // Multiplying before dividing means only one rounding step to 8 decimals takes place.
        totalCost.multiply(KG_PER_SACK).divide(totalKg, 8, RoundingMode.HALF_UP)
    } else {
        null
    }
    val mixedKg: BigDecimal = days.flatMap { it.mixes }.fold(BigDecimal.ZERO) { acc, mix -> acc.add(mix.weightKg) }
    val mixedCost: BigDecimal = days.flatMap { it.mixes }.fold(BigDecimal.ZERO) { acc, mix -> acc.add(mix.cost) }
}
