/*
 * Records one coop's harvest on a date. The constructor throws IllegalArgumentException for a bad
 * id, an invalid coop code, or out-of-range quantities and price.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class CoopHarvest(
    val id: String,
    val date: LocalDate,
    val coopCode: String,
    val bundles: BigDecimal,
    val pricePerKg: BigDecimal? = null,
    val extraKg: BigDecimal = BigDecimal.ZERO,
) {
    init {
        // For example, "abc:01_x" passes, while "a b" fails on the space.
        require(Regex("[A-Za-z0-9:_-]{1,80}").matches(id)) { "Identitas perolehan tidak valid." }
        // Constructing a FeedCoop validates the coop code.
        FeedCoop(coopCode)
        validate(bundles, "Perolehan")
        validate(extraKg, "Lebih (kg)")
        if (pricePerKg != null) validate(pricePerKg, "Harga telur")
    }

    private fun validate(value: BigDecimal, label: String) {
        // Because of stripTrailingZeros, 1.50000 counts as scale 1, so only significant decimals
        // count toward the four-place limit.
        require(value >= BigDecimal.ZERO &&
            value < DECIMAL_LIMIT &&
            value.stripTrailingZeros().scale() <= 4) {
            "$label tidak boleh negatif, maksimal 12 angka dan 4 desimal."
        }
    }
}
