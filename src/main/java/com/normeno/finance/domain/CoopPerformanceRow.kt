/*
 * Holds one coop's inputs and recomputes HDP, HPP per kg, FCR and status on each read through the
 * shared hdp and ratio helpers.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class CoopPerformanceRow(
    val coopCode: String,
    val active: Boolean,
    val entry: Production?,
    val population: Long?,
    val populationDate: LocalDate?,
    val eggs: Long?,
    val eggsEstimated: Boolean,
    val eggKg: BigDecimal?,
    val harvestKg: BigDecimal?,
    val feedKg: BigDecimal?,
    val feedSacks: BigDecimal?,
    val usesRecordedFeed: Boolean,
    internal val feedCost: BigDecimal?,
    internal val productionCost: BigDecimal? = null,
) {
    /**
     * Eggs times 100 over population, e.g. 900 eggs and 1000 birds give 90.
     */
    val hdpPercent: BigDecimal? get() = hdp(eggs?.toBigDecimal(), population)
    val hppPerKg: BigDecimal? get() = ratio(productionCost, eggKg)
    /**
     * E.g. 220 kg feed over 100 kg eggs gives 2.2; null without positive egg weight.
     */
    val fcr: BigDecimal? get() = ratio(feedKg, eggKg)
    val status: CoopPerformanceStatus
        get() = when {
            // Checked first, because zero egg weight leaves hdp-independent ratios null.
            eggKg?.let { it.signum() == 0 } == true ->
                CoopPerformanceStatus.NO_PRODUCTION
            // One known metric out of range flags REVIEW even if the other is null.
            hdpPercent?.let { it < CoopPerformanceCalculator.MIN_HDP_PERCENT } == true ||
                fcr?.let { it > CoopPerformanceCalculator.MAX_FCR } == true -> CoopPerformanceStatus.REVIEW
            hdpPercent == null || fcr == null -> CoopPerformanceStatus.INCOMPLETE
            else -> CoopPerformanceStatus.GOOD
        }
}
