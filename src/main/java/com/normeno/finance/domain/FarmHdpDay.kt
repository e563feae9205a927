/*
 * Holds one day's HDP figures and derives the laying percentage, and whether a population override
 * is allowed, from the population, egg count and source.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class FarmHdpDay(
    val date: LocalDate,
    val population: Long?,
    val populationDate: LocalDate?,
    val eggs: Long?,
    val eggsEstimated: Boolean,
    val source: FarmHdpSource?,
    val actualEggs: Int?,
    val canOverrideEggs: Boolean
) {
    /** Persentase HDP (telur × 100 ÷ populasi); null bila data kosong atau populasi tidak positif. */
    val hdpPercent: BigDecimal?
        get() {
            val eggCount = eggs ?: return null
            val birds = population?.takeIf { it > 0 } ?: return null
            // Example: 450 eggs and 1000 birds give 45000 ÷ 1000 = 45.000000000000, at a fixed
            // scale of 12.
            return BigDecimal.valueOf(eggCount)
                .movePointRight(2)
                .divide(BigDecimal.valueOf(birds), 12, RoundingMode.HALF_UP)
        }

    val isFarmWide: Boolean
        get() = source != null && source != FarmHdpSource.LEGACY_PRODUCTION

    /**
     * A null source still allows a population override.
     */
    val canOverridePopulation: Boolean
        get() = source != FarmHdpSource.LEGACY_PRODUCTION
}
