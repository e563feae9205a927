/*
 * Holds one feed purchase with its quantity, unit price and free-text details, and rejects a
 * negative quantity or price; the unit is a plain string that defaults to kg.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class FeedPurchase(
    val id: String,
    val date: LocalDate,
    val name: String,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val notes: String = "",
    val supplier: String = "",
    val unit: String = "kg",
    val method: String = "",
    val account: String = ""
) {
    init {
        require(quantity >= BigDecimal.ZERO) { "Jumlah pakan tidak boleh negatif." }
        require(unitPrice >= BigDecimal.ZERO) { "Harga pakan tidak boleh negatif." }
    }
}
