package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode

internal const val PERFORMANCE_PREFIX = "coop-performance:"
internal val KG_PER_SACK = BigDecimal("50")
private val KG_PER_EGG_ESTIMATE = BigDecimal("0.06")
internal val DECIMAL_LIMIT = BigDecimal("1000000000000")
internal val COOP_NAME_PREFIX = Regex("^KANDANG\\s+")
internal val SPACES = Regex("\\s+")

fun Production.isCoopPerformance(): Boolean = id.startsWith(PERFORMANCE_PREFIX)

internal fun CoopHarvest.eggWeight(settings: FinanceSettings): BigDecimal =
    bundles.multiply(settings.kgPerBundle).add(extraKg)

// Approximate egg count from weight, assuming a fixed average weight per egg.
internal fun estimatedCount(weightKg: BigDecimal): BigDecimal =
    weightKg.divide(KG_PER_EGG_ESTIMATE, 0, RoundingMode.HALF_UP)

// Counted eggs plus one count estimated from the combined weight of estimated rows.
fun summedCoopEggs(rows: List<CoopPerformanceRow>): BigDecimal {
    // requireNotNull throws if a counted row has no eggs value, or an estimated row (next line)
    // has no eggKg.
    val exact = rows.filterNot { it.eggsEstimated }.sumOf { BigDecimal.valueOf(requireNotNull(it.eggs)) }
    // Estimated rows are summed by weight and converted once, so rounding happens once, not per
    // row; e.g. 1.5 kg + 1.5 kg gives 50 eggs.
    val estimated = estimatedCount(rows.filter { it.eggsEstimated }.sumOf { requireNotNull(it.eggKg) })
    return exact + estimated
}

/**
 * Eggs are scaled by 100 so the result is a percentage; e.g. 450 eggs and 500 birds give
 * 90.00000000.
 */
internal fun hdp(eggs: BigDecimal?, population: Long?): BigDecimal? =
    ratio(eggs?.movePointRight(2), population?.let(BigDecimal::valueOf))

// Null when either side is missing or the denominator is not positive.
internal fun ratio(numerator: BigDecimal?, denominator: BigDecimal?): BigDecimal? =
    if (numerator == null || denominator == null) null
    else if (denominator.signum() > 0) {
        numerator.divide(denominator, 8, RoundingMode.HALF_UP)
    } else null
