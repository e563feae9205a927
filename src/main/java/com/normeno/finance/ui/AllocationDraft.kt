/*
 * Keeps an allocation form's inputs as raw strings and flags, which total() sums as a number.
 */
package com.normeno.finance.ui

import java.math.BigDecimal

internal data class AllocationDraft(
    val customer: String = "",
    val bundles: String = "",
    val price: String = "0",
    val creamEnabled: Boolean = false,
    val cream: String = "",
    val gacaranEnabled: Boolean = false,
    val gacaran: String = "",
    val gacaranDate: String = "",
    val creamPrice: String = "0",
    val paid: Boolean = false,
) {
    /**
     * A null parse counts as zero, and cream is added only while creamEnabled is true.
     */
    fun total(): BigDecimal = (parseNumber(bundles) ?: BigDecimal.ZERO) + ((if (creamEnabled) parseNumber(cream) else null) ?: BigDecimal.ZERO)
}
