/*
 * Holds feeding-domain helpers: the default coop list, a decimal check that throws
 * IllegalArgumentException naming the field, and the active coops that lack any daily consumption.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

fun defaultFeedCoops(): List<FeedCoop> = listOf("AG", "AF", "AC", "AB", "AD", "AA", "AE").map(::FeedCoop)

// Accepts positive values below 10^12 with at most 4 significant decimal places.
internal fun feedDecimal(value: BigDecimal, label: String) {
    require(value > BigDecimal.ZERO) { "$label harus lebih dari nol." }
    // Trailing zeros are stripped first, so 1.50000 counts as scale 1 and passes.
    require(value.stripTrailingZeros().scale() <= 4 && value < DECIMAL_LIMIT) {
        "$label maksimal 12 angka dan 4 angka desimal."
    }
}

/**
 * The extension compiles to the same JVM signature as the top-level function, so it needs a
 * different JVM name.
 */
@JvmName("requireFeedDecimal")
internal fun BigDecimal.feedDecimal(label: String) = feedDecimal(this, label)

val FeedingSummary.missingCoopCodes: List<String>
    get() = activeCoopCodes.filter { code -> dailyConsumptions.none { it.coopCode == code } }
