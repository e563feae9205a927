/*
 * Holds employees and their payments, and rejects at construction duplicate ids within either list
 * and payments to unknown employees.
 */
package com.normeno.finance.domain

data class EmploymentBook(
    val employees: List<Employee> = emptyList(),
    val payments: List<EmployeePayment> = emptyList()
) {
    init {
        require(
            employees.map { it.id }.distinct().size == employees.size &&
            payments.map { it.id }.distinct().size == payments.size
        ) { "Catatan karyawan atau pembayaran ganda." }
        // Each payment scans all employees, so checking takes payments times employees
        // comparisons.
        require(payments.all { payment -> employees.any { it.id == payment.employeeId } }) {
            "Karyawan pada pembayaran tidak ditemukan."
        }
    }
}
