/*
 * Carries a finished sale invoice and derives display values. orderCount is never below 1,
 * firstDate falls back to the invoice date when there are no orders, and status checks pricing
 * before balance.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class SaleInvoice(
    val number: String,
    val farm: String,
    val customer: String,
    val date: LocalDate,
    val channel: String,
    val lines: List<InvoiceLine>,
    val priced: Boolean,
    val total: BigDecimal,
    val paid: BigDecimal,
    val outstanding: BigDecimal,
    val notes: String,
    val orders: List<InvoiceOrder> = emptyList(),
) {
    val orderCount: Int get() = orders.size.coerceAtLeast(1)
    val firstDate: LocalDate get() = orders.minByOrNull(InvoiceOrder::date)?.date ?: date
    /**
     * A missing price outranks any payment state; a zero outstanding balance reads as paid.
     */
    val status: String
        get() = when {
            !priced -> "Harga belum lengkap"
            outstanding.signum() == 0 -> "Lunas"
            paid.signum() > 0 -> "Sebagian"
            else -> "Belum lunas"
        }
}
