/*
 * Immutable invoice record holding number, date, line items, a priced flag, total, paid and
 * outstanding amounts, and notes.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class InvoiceOrder(
    val number: String,
    val date: LocalDate,
    val lines: List<InvoiceLine>,
    val priced: Boolean,
    val total: BigDecimal,
    val paid: BigDecimal,
    val outstanding: BigDecimal,
    val notes: String,
)
