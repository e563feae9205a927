/*
 * Models an employee with a dated salary history, daily attendance and deductions, and rejects
 * out-of-range or duplicate data when constructed. salaryOn is the base query: it finds the salary
 * in force on a date. activeOn and costOn both build on salaryOn. costOn also checks that day's
 * attendance to decide whether the daily cost is charged.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class Employee(
    val id: String,
    val name: String,
    val position: String = "Kandang",
    val startedOn: LocalDate? = null,
    val notes: String = "",
    val salaries: List<EmployeeSalary>,
    val attendance: List<EmployeeAttendance> = emptyList(),
    val deductions: List<EmployeeDeduction> = emptyList()
) {
    init {
        require(validEmployeeId(id)) { "Identitas karyawan tidak valid." }
        require(startedOn == null || validEmploymentDate(startedOn)) { "Tanggal mulai bekerja tidak valid." }
        require(name.isNotBlank() && name.length <= 160 && position.length <= 160 && notes.length <= 4_000) {
            "Lengkapi nama karyawan dan periksa panjang catatan."
        }
        // Salary dates must be distinct so that salaryOn has exactly one latest entry for any
        // date.
        require(salaries.isNotEmpty() && salaries.size <= 500 && salaries.map { it.effectiveFrom }.distinct().size == salaries.size) {
            "Tanggal berlaku gaji tidak boleh ganda."
        }
        require(attendance.size <= 20_000 && attendance.map { it.date }.distinct().size == attendance.size) {
            "Kehadiran karyawan pada tanggal yang sama tidak boleh ganda."
        }
        require(deductions.size <= 20_000 && deductions.map { it.id }.distinct().size == deductions.size) {
            "Catatan potongan gaji tidak boleh ganda."
        }
    }

    /**
     * With salaries effective on 1 Jan and 1 Mar, 15 Feb gives the 1 Jan entry. A date before
     * every salary, or before startedOn, gives null.
     */
    fun salaryOn(date: LocalDate): EmployeeSalary? =
        if (startedOn == null || date >= startedOn) {
            salaries
                .filter { it.effectiveFrom <= date }
                .maxByOrNull { it.effectiveFrom }
        } else {
            null
        }

    fun activeOn(date: LocalDate): Boolean = salaryOn(date)?.active == true

    fun attendanceOn(date: LocalDate): EmployeeAttendance? = attendance.firstOrNull { it.date == date }

    fun costOn(date: LocalDate): BigDecimal {
        // An inactive salary, or no salary at all, costs nothing.
        if (!activeOn(date)) return BigDecimal.ZERO
        // A day with no attendance record is charged in full. The requireNotNull cannot fail here,
        // because activeOn already required a salary.
        val record = attendanceOn(date) ?: return requireNotNull(salaryOn(date)).dailyCost
        // Only countSalary is read here; the attendance status does not affect cost.
        return if (record.countSalary) requireNotNull(salaryOn(date)).dailyCost else BigDecimal.ZERO
    }
}
