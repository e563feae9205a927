/*
 * Rolls up a period's per-point finance reports: flow figures such as sales, cash in/out and costs
 * are summed over every point each time they are read, while balances come from the first or last
 * point. Dates and points are matched by position, as financialPeriodReport builds them.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class FinancialPeriodReport(
    val period: ReportPeriod,
    val start: LocalDate,
    val end: LocalDate,
    val pointDates: List<LocalDate>,
    val points: List<FinanceReport>,
) {
    /**
     * Each total is recomputed on every read and is zero when points is empty.
     */
    val sales: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.salesRevenue }
    val cashIn: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.cashIn }
    val cashOut: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.cashOut }
    /** Cash flows per point date. */
    val cashInByDate: Map<LocalDate, BigDecimal> get() = pointDates.zip(points).associate { (date, point) -> date to point.cashIn }
    /**
     * zip stops at the shorter list, and a repeated date keeps only its last value.
     */
    val cashOutByDate: Map<LocalDate, BigDecimal> get() = pointDates.zip(points).associate { (date, point) -> date to point.cashOut }
    /**
     * Net of the period totals, e.g. 500 in and 200 out gives 300.
     */
    val cashNet: BigDecimal get() = cashIn - cashOut
    val employeeCost: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.employeeCost }
    val feedCost: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.feedCost }
    val consumedFeedCost: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.consumedFeedCost }
    val operatingCost: BigDecimal get() = points.fold(BigDecimal.ZERO) { sum, point -> sum + point.operatingCost }
    /**
     * first() and last() throw when points is empty.
     */
    val employeePayableOutstanding: BigDecimal get() = points.last().employeePayableOutstanding
    val openingCash: BigDecimal get() = points.first().openingCash
    val closingCash: BigDecimal get() = points.last().closingCash

    /**
     * Both bounds are inclusive.
     */
    fun contains(date: LocalDate): Boolean = !date.isBefore(start) && !date.isAfter(end)

    /** Point index for [date]: the month for yearly reports, otherwise the clamped day offset from [start]. */
    fun indexFor(date: LocalDate): Int = when (period) {
        // For a March date the index is 2, whatever year the date has; other periods clamp the day
        // offset into the valid indices.
        ReportPeriod.YEAR -> date.monthValue - 1
        else -> ChronoUnit.DAYS.between(start, date).toInt().coerceIn(pointDates.indices)
    }
}
