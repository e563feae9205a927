/*
 * Records a debt or receivable, and construction fails on a negative amount. A paidAmount outside
 * zero to amount is also rejected.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class Debt(
    val id: String,
    val date: LocalDate,
    val party: String,
    val direction: DebtDirection,
    val amount: BigDecimal,
    val paidAmount: BigDecimal? = null,
    val status: DebtStatus = DebtStatus.OPEN,
    val notes: String = "",
    val dueDate: LocalDate? = null,
    val account: String = "",
    val sourceStatus: String = "",
) {
    init {
        require(amount >= BigDecimal.ZERO) { "Nominal utang/piutang tidak boleh negatif." }
        // A null paidAmount skips the range check, while a recorded payment may equal the full
        // amount.
        require(paidAmount == null || (paidAmount >= BigDecimal.ZERO && paidAmount <= amount)) {
            "Pembayaran harus antara nol dan nominal utang/piutang."
        }
    }
}
