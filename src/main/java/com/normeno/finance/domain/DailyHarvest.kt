/*
 * Holds one day's harvest in bundles, optionally split between the wetan and kulon pens and
 * between cream and regular bundles. The init block rejects any inconsistent combination, so every
 * instance that exists meets these rules. Cream never exceeds the total, pen values come in pairs,
 * and pen figures add up to the totals. regularBundles then derives the non-cream part from the
 * checked fields.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class DailyHarvest(
    val id: String,
    val date: LocalDate,
    val bundles: BigDecimal,
    val notes: String = "",
    val wetanBundles: BigDecimal? = null,
    val kulonBundles: BigDecimal? = null,
    val creamBundles: BigDecimal = BigDecimal.ZERO,
    val wetanCreamBundles: BigDecimal? = null,
    val kulonCreamBundles: BigDecimal? = null,
) {
    init {
        require(bundles >= BigDecimal.ZERO) { "Perolehan ikat tidak boleh negatif." }
        // The cream total is checked after stripTrailingZeros, so 1.50000 counts as scale 1 and
        // passes the four-decimal limit.
        require(
            creamBundles >= BigDecimal.ZERO &&
                creamBundles <= bundles &&
                creamBundles.stripTrailingZeros().scale() <= 4,
        ) { "Perolehan cream harus antara nol dan total perolehan, maksimal 4 desimal." }
        // Both per-pen cream values must be set or both null, because a single value could not be
        // checked against the total.
        require((wetanCreamBundles == null) == (kulonCreamBundles == null)) {
            "Isi perolehan cream kedua kandang."
        }
        if (wetanCreamBundles != null && kulonCreamBundles != null) {
            require(
                wetanCreamBundles >= BigDecimal.ZERO &&
                    kulonCreamBundles >= BigDecimal.ZERO &&
                    wetanCreamBundles.stripTrailingZeros().scale() <= 4 &&
                    kulonCreamBundles.stripTrailingZeros().scale() <= 4,
            ) { "Perolehan cream kandang tidak boleh negatif dan maksimal 4 desimal." }
            // compareTo ignores scale, so a wetan cream of 0.5 plus a kulon cream of 1.0 matches a
            // creamBundles of 1.50, which equals() would reject.
            require(wetanCreamBundles.add(kulonCreamBundles).compareTo(creamBundles) == 0) {
                "Total cream harus sama dengan cream Wetan + Kulon."
            }
        }
        require((wetanBundles == null) == (kulonBundles == null)) {
            "Isi perolehan kedua kandang."
        }
        if (wetanBundles != null && kulonBundles != null) {
            require(wetanBundles >= BigDecimal.ZERO && kulonBundles >= BigDecimal.ZERO) {
                "Perolehan kandang tidak boleh negatif."
            }
            require(
                wetanBundles.stripTrailingZeros().scale() <= 4 &&
                    kulonBundles.stripTrailingZeros().scale() <= 4,
            ) { "Perolehan kandang maksimal 4 angka desimal." }
            // Cream counts once in the total, for example wetan 3 + kulon 2 + cream 1.5 must equal
            // bundles of 6.5.
            val combined = wetanBundles + kulonBundles + creamBundles
            require(combined.compareTo(bundles) == 0) {
                "Total perolehan harus sama dengan telur biasa Wetan + Kulon + cream."
            }
        }
    }

    /**
     * The result is never negative, since init guarantees creamBundles <= bundles.
     */
    val regularBundles: BigDecimal get() = bundles - creamBundles
}
