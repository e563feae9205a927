/*
 * Salary period, monthly or daily, each carrying a display label.
 */
package com.normeno.finance.domain

enum class EmployeeSalaryType(val label: String) { MONTHLY("Bulanan"), DAILY("Harian") }
