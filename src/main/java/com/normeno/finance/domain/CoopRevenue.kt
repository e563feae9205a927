/*
 * Combines a coop's harvest and feed consumptions into egg weight, revenue, feed cost and net.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

data class CoopRevenue(
    val coop: FeedCoop,
    val harvest: CoopHarvest?,
    val consumptions: List<FeedDailyConsumption>,
    val kgPerBundle: BigDecimal
) {
    val eggKg: BigDecimal? = harvest?.let { it.bundles * kgPerBundle + it.extraKg }
    /**
     * Zero kg gives zero revenue even without a price; otherwise a missing or non-positive price
     * leaves revenue null.
     */
    val revenue: BigDecimal? = eggKg?.let { kg ->
        if (kg.signum() == 0) BigDecimal.ZERO
        else harvest?.pricePerKg?.takeIf { it.signum() > 0 }?.let { price -> price * kg }
    }
    val sacks: BigDecimal = consumptions.sumOf { it.sacks }
    val feedKg: BigDecimal = consumptions.sumOf { it.weightKg }
    /**
     * Null rather than zero when there are no consumptions, so net also stays null.
     */
    val feedCost: BigDecimal? = if (consumptions.isEmpty()) null else consumptions.sumOf { it.cost }
    val net: BigDecimal? = revenue?.let { rv -> feedCost?.let { rv - it } }
}
