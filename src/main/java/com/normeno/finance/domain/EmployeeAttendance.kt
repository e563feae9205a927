/*
 * Holds one day's attendance; countSalary decides whether Employee.costOn charges that day.
 */
package com.normeno.finance.domain

import java.time.LocalDate

data class EmployeeAttendance(
    val date: LocalDate,
    val status: EmployeeAttendanceStatus,
    val countSalary: Boolean = true,
    val notes: String = ""
) {
    init {
        require(validEmploymentDate(date) && notes.length <= 4_000) { "Periksa tanggal dan catatan kehadiran." }
    }
}
