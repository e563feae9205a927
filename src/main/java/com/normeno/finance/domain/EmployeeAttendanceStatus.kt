/*
 * Attendance states, each carrying the display label shown as written.
 */
package com.normeno.finance.domain

enum class EmployeeAttendanceStatus(val label: String) {
    WORKING("Masuk"), LEAVE("Izin"), HOLIDAY("Libur")
}
