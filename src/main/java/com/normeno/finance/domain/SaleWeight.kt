/*
 * Converts weight input into kilograms, where an ons is a tenth of a kilogram, and checks every
 * result with checked. That check rejects negatives, more than four decimals and values of 10^16
 * kg or more, and strips trailing zeros.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

object SaleWeight {
    fun kilograms(kg: BigDecimal, ons: BigDecimal): BigDecimal {
        require(kg.signum() >= 0 && ons.signum() >= 0) { "Berat tidak boleh negatif." }
        require(kg.stripTrailingZeros().scale() <= 0) { "Isi kg bulat; sisanya isi pada ons." }
        require(ons < BigDecimal.TEN) { "Ons harus kurang dari 10. Masukkan 10 ons sebagai 1 kg." }
        // For example, 3 kg and 5 ons gives 3.5 kg.
        return checked(kg + ons.movePointLeft(1))
    }

    fun fromOns(ons: BigDecimal): BigDecimal {
        require(ons.signum() >= 0) { "Ons tidak boleh negatif." }
        // For example, 25 ons gives 2.5 kg.
        return checked(ons.movePointLeft(1))
    }

    fun checked(kg: BigDecimal): BigDecimal {
        require(kg.signum() >= 0 && kg.stripTrailingZeros().scale() <= 4 && kg < BigDecimal("10000000000000000")) { "Berat maksimal 16 angka dan 4 desimal kg." }
        return kg.stripTrailingZeros()
    }
}
