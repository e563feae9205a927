/*
 * Builds a report for the period around anchor, with one monthly point per month for a year and
 * one daily point per day otherwise.
 */
package com.normeno.finance.domain

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

fun financialPeriodReport(
    book: FinanceBook,
    anchor: LocalDate,
    period: ReportPeriod,
): FinancialPeriodReport {
    val start = period.start(anchor)
    val end = period.end(anchor)
    // Yearly dates use anchor's year, not start.
    val dates = if (period == ReportPeriod.YEAR) {
        (1..12).map { month -> LocalDate.of(anchor.year, month, 1) }
    } else {
        // Start Jan 1 and end Jan 7 give 6, so seven dates.
        val days = ChronoUnit.DAYS.between(start, end).toInt()
        (0..days).map { offset -> start.plusDays(offset.toLong()) }
    }
    val points = dates.map { date ->
        if (period == ReportPeriod.YEAR) {
            FinanceCalculator.report(book, YearMonth.from(date))
        } else {
            FinanceCalculator.dailyReport(book, date)
        }
    }
    return FinancialPeriodReport(period, start, end, dates, points)
}
