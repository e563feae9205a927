/*
 * One invoice line, whose total depends only on weight and price per kilogram.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class InvoiceLine(
    val label: String,
    val quantity: BigDecimal,
    val unit: String,
    val kilograms: BigDecimal,
    val pricePerKg: BigDecimal,
    val deliveryDate: LocalDate? = null,
) {
    /**
     * quantity and unit are ignored; 12.5 kg at 2.40 gives 30.000.
     */
    val total: BigDecimal get() = kilograms * pricePerKg
}
