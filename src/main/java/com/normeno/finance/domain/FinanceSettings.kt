/*
 * Holds farm-wide settings with defaults for name, opening cash, starting stock and kilograms per
 * bundle.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

data class FinanceSettings(
    val farmName: String = "Sunrise Poultry",
    val initialCashBalance: BigDecimal = BigDecimal.ZERO,
    val kgPerBundle: BigDecimal = BigDecimal("15"),
    val initialStockKg: BigDecimal = BigDecimal.ZERO,
) {
    init {
        // A zero or negative kgPerBundle throws IllegalArgumentException at construction.
        require(kgPerBundle > BigDecimal.ZERO) { "Konversi kg per ikat harus lebih dari nol." }
    }
}
