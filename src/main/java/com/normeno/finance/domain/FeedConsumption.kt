/*
 * Records one feed usage, checked on creation, and derives its weight in kg and its cost.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

/** Untuk satuan sak: kg = sak × kgPerSack (default 50). */
data class FeedConsumption(
    val id: String,
    val date: LocalDate,
    val ingredient: FeedIngredient,
    val quantity: BigDecimal,
    val unit: FeedUnit,
    val pricePerKg: BigDecimal,
    val kgPerSack: BigDecimal = KG_PER_SACK
) {
    init {
        require(id.isNotBlank()) { "Identitas konsumsi pakan harus diisi." }
        feedDecimal(quantity, "Jumlah pakan")
        feedDecimal(pricePerKg, "Harga per kg")
        feedDecimal(kgPerSack, "Berat per sak")
    }

    /**
     * Example: 2 sacks at 50 kg each give 100 kg; any other unit counts quantity as kg already.
     */
    val weightKg: BigDecimal get() = if (unit == FeedUnit.SACK) quantity * kgPerSack else quantity

    val cost: BigDecimal get() = weightKg * pricePerKg
}
