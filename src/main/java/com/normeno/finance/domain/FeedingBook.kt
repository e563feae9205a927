/*
 * Models an immutable feeding ledger whose constructor checks everything at once: positive prices,
 * sack weight and populations, unique ids in each record list, 1–200 distinct coop codes, and coop
 * references that point only at listed coops. Any breach throws IllegalArgumentException, and
 * data-class copies run the same checks.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class FeedingBook(
    val prices: Map<FeedIngredient, BigDecimal> = emptyMap(),
    val kgPerSack: BigDecimal = KG_PER_SACK,
    val consumptions: List<FeedConsumption> = emptyList(),
    val populations: Map<LocalDate, Int> = emptyMap(),
    val mixes: List<FeedMix> = emptyList(),
    val dailyConsumptions: List<FeedDailyConsumption> = emptyList(),
    val coops: List<FeedCoop> = defaultFeedCoops(),
    val coopHarvests: List<CoopHarvest> = emptyList()
) {
    init {
        // Each price's error message carries its ingredient label, so the caller can see which
        // price failed.
        prices.forEach { (ingredient, price) -> feedDecimal(price, "Harga ${ingredient.label}") }
        feedDecimal(kgPerSack, "Berat per sak")
        require(populations.values.all { it > 0 }) { "Populasi ayam harus lebih dari nol." }
        require(consumptions.map { it.id }.distinct().size == consumptions.size) {
            "Catatan konsumsi pakan ganda."
        }
        require(mixes.map { it.id }.distinct().size == mixes.size) { "Catatan campuran pakan ganda." }
        require(dailyConsumptions.map { it.id }.distinct().size == dailyConsumptions.size) {
            "Catatan konsumsi harian ganda."
        }
        require(coops.isNotEmpty() && coops.size <= 200 && coops.map(FeedCoop::code).distinct().size == coops.size) {
            "Daftar kandang harus berisi 1–200 kode yang berbeda."
        }
        // A null coop code is allowed, so a daily record need not belong to a coop.
        require(dailyConsumptions.all { it.coopCode == null || coops.any { coop -> coop.code == it.coopCode } }) {
            "Kandang konsumsi belum terdaftar."
        }
        // A second harvest for coop AA on the same date fails even with a new id.
        require(
            coopHarvests.map { it.id }.distinct().size == coopHarvests.size &&
                coopHarvests.map { it.date to it.coopCode }.distinct().size == coopHarvests.size
        ) { "Perolehan kandang pada tanggal yang sama sudah tercatat. Edit catatan tersebut." }
        require(coopHarvests.all { harvest -> coops.any { it.code == harvest.coopCode } }) {
            "Kandang perolehan belum terdaftar."
        }
    }
}
