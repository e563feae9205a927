/*
 * Records one cash book entry. The constructor throws IllegalArgumentException for a negative
 * amount, and zero is accepted.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class CashEntry(
    val id: String,
    val date: LocalDate,
    val category: String,
    val description: String,
    val amount: BigDecimal,
    val method: String = "",
    val account: String = "",
    val status: String = "",
) {
    init {
        require(amount >= BigDecimal.ZERO) { "Nominal kas tidak boleh negatif." }
    }
}
