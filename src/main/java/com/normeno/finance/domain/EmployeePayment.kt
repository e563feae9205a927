/*
 * Records a payment to an employee, and construction throws IllegalArgumentException when the ids,
 * date, amount or notes fail the shared checks.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class EmployeePayment(
    val id: String,
    val employeeId: String,
    val date: LocalDate,
    val amount: BigDecimal,
    val notes: String = ""
) {
    init {
        require(validEmployeeId(id) && validEmployeeId(employeeId)) { "Identitas pembayaran tidak valid." }
        require(validEmploymentDate(date)) { "Tanggal pembayaran tidak valid." }
        // Empty notes pass, and notes over 4000 characters fail with the amount message.
        require(validSalary(amount) && notes.length <= 4000) { "Isi nominal pembayaran positif, maksimal 16 angka dan 4 desimal." }
    }
}
