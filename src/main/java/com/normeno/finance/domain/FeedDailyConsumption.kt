/*
 * Prices feed drawn on one date from an earlier mix, charging each consumption its sack share of
 * that mix's total cost and premix cost.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class FeedDailyConsumption(
    val id: String,
    val date: LocalDate,
    val sacks: BigDecimal,
    val mix: FeedMix,
    val coopCode: String? = null
) {
    init {
        require(id.isNotBlank()) { "Identitas konsumsi harus diisi." }
        sacks.feedDecimal("Jumlah sak dikonsumsi")
        require(mix.date <= date) { "Campuran acuan tidak boleh setelah tanggal konsumsi." }
        // Built only so that FeedCoop checks the code.
        coopCode?.let(::FeedCoop)
    }

    val weightKg: BigDecimal get() = sacks * KG_PER_SACK
    val pricePerSack: BigDecimal get() = mix.pricePerSack
    /**
     * Scales by sacks over the mix's sack count, rounded to 8 places: 3 sacks from a 6-sack mix
     * take half its cost.
     */
    val cost: BigDecimal get() = (mix.cost * sacks).divide(mix.sacks50Kg, 8, RoundingMode.HALF_UP)
    val premixCost: BigDecimal get() = (mix.premixCost * sacks).divide(mix.sacks50Kg, 8, RoundingMode.HALF_UP)
}
