/*
 * Records one deduction, checked on construction so that a bad id, date, amount or reason throws
 * IllegalArgumentException before the object exists.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class EmployeeDeduction(
    val id: String,
    val date: LocalDate,
    val amount: BigDecimal,
    val reason: String
) {
    init {
        require(validEmployeeId(id) && validEmploymentDate(date)) { "Identitas atau tanggal potongan tidak valid." }
        require(validSalary(amount)) { "Isi potongan positif, maksimal 16 angka dan 4 desimal." }
        // Blank reasons fail, as does any reason over 4000 characters.
        require(reason.isNotBlank() && reason.length <= 4000) { "Isi alasan potongan, maksimal 4.000 karakter." }
    }
}
