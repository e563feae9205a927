/*
 * Records a positive number of retail egg bundles on a date for one of two supported egg types,
 * with a display label.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class RetailAllocation(
    val id: String,
    val date: LocalDate,
    val bundles: BigDecimal,
    val eggType: String = "REGULAR"
) {
    init {
        require(bundles > BigDecimal.ZERO) { "Alokasi eceran harus lebih dari nol." }
        require(eggType in setOf("REGULAR", "CREAM")) { "Jenis telur eceran tidak didukung." }
    }

    val eggLabel: String get() = if (eggType == "CREAM") "Telur cream" else "Telur biasa"
}
