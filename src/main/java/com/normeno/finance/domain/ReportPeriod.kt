/*
 * Maps any date to the first and last day of its week, month or year, and moves dates by whole
 * periods.
 */
package com.normeno.finance.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

enum class ReportPeriod(val label: String) {
    WEEK("Mingguan"), MONTH("Bulanan"), YEAR("Tahunan");

    fun start(date: LocalDate): LocalDate = when (this) {
        // Weeks run Monday to Sunday, so a Sunday maps back six days.
        WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        MONTH -> date.withDayOfMonth(1)
        YEAR -> date.withDayOfYear(1)
    }

    fun end(date: LocalDate): LocalDate = when (this) {
        WEEK -> start(date).plusDays(6)
        MONTH -> YearMonth.from(date).atEndOfMonth()
        YEAR -> LocalDate.of(date.year, 12, 31)
    }

    /**
     * Shifts the given date, not the period start; plusMonths clamps the day, so January 31
     * becomes February's last day.
     */
    fun shift(date: LocalDate, amount: Long): LocalDate = when (this) {
        WEEK -> date.plusWeeks(amount)
        MONTH -> date.plusMonths(amount)
        YEAR -> date.plusYears(amount)
    }
}
