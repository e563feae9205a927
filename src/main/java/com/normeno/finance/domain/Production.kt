/*
 * Holds one coop's daily production record and rejects negative counts, weights or feed when
 * constructed; the companion builds the date-keyed id used for records that only carry egg data.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class Production(
    val id: String,
    val date: LocalDate,
    val coop: String,
    val population: Int,
    val mortality: Int,
    val eggs: Int,
    val weightKg: BigDecimal,
    val feedKg: BigDecimal,
    val notes: String = "",
    val eggsEstimated: Boolean = false
) {
    companion object {
        fun dailyHdpId(date: LocalDate): String = "hdp:$date"
    }

    /**
     * True only for the date-keyed id with zero mortality, weight and feed; signum treats 0.00 as
     * zero regardless of scale.
     */
    val isHdpOnly: Boolean get() = id == dailyHdpId(date) && mortality == 0 && weightKg.signum() == 0 && feedKg.signum() == 0

    init {
        require(population >= 0 && mortality >= 0 && eggs >= 0) { "Jumlah produksi tidak boleh negatif." }
        require(weightKg >= BigDecimal.ZERO && feedKg >= BigDecimal.ZERO) { "Berat tidak boleh negatif." }
    }
}
