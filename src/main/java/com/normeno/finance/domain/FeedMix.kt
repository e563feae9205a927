/*
 * Derives the weights, sack count and costs of a feed mix from its batch count and ingredient
 * prices, storing nothing beyond those inputs.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class FeedMix(
    val id: String,
    val date: LocalDate,
    val batches: BigDecimal,
    val cornPrice: BigDecimal,
    val concentratePrice: BigDecimal,
    val branPrice: BigDecimal,
    val premixCostPerBatch: BigDecimal
) {
    init {
        require(id.isNotBlank()) { "Identitas campuran harus diisi." }
        batches.feedDecimal("Jumlah campuran")
        cornPrice.feedDecimal("Harga jagung")
        concentratePrice.feedDecimal("Harga konsentrat")
        branPrice.feedDecimal("Harga katul")
        premixCostPerBatch.feedDecimal("Biaya premix per campuran")
    }

    /**
     * Each batch is 70 kg corn, 50 kg concentrate and 30 kg bran, which makes 150 kg or three 50
     * kg sacks.
     */
    val cornKg: BigDecimal get() = batches * BigDecimal("70")
    val concentrateKg: BigDecimal get() = batches * BigDecimal("50")
    val branKg: BigDecimal get() = batches * BigDecimal("30")
    val weightKg: BigDecimal get() = batches * BigDecimal("150")
    val sacks50Kg: BigDecimal get() = batches * BigDecimal("3")
    /**
     * Ingredient prices are per kg, while premix is charged per batch and adds no weight.
     */
    val ingredientCost: BigDecimal
        get() = cornKg * cornPrice + concentrateKg * concentratePrice + branKg * branPrice
    val premixCost: BigDecimal get() = batches * premixCostPerBatch
    val cost: BigDecimal get() = ingredientCost + premixCost
    /**
     * Both unit prices round to 8 places: a cost of 900000 over 2 batches gives 3000 per kg and
     * 150000 per sack.
     */
    val pricePerKg: BigDecimal get() = cost.divide(weightKg, 8, RoundingMode.HALF_UP)
    val pricePerSack: BigDecimal get() = cost.divide(sacks50Kg, 8, RoundingMode.HALF_UP)
}
