package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.YearMonth

/**
 * Financial snapshot for the whole farm over a period.
 *
 * Nullable margins/percentages carry no value for the period.
 */
data class FinanceReport(
    val month: YearMonth?,

    // ── Sales ───────────────────────────────────────────────────────────────────
    val salesKg: BigDecimal,
    val salesBundles: BigDecimal,
    val salesRevenue: BigDecimal,

    // ── Farm data volumes ───────────────────────────────────────────────────────
    val productionKg: BigDecimal,
    val productionEggs: Int,
    val productionFeedKg: BigDecimal,
    val mortality: Int,
    val hdpPercent: BigDecimal?,

    // ── Inventory + HPP cost layers ─────────────────────────────────────────────
    val stockKg: BigDecimal,
    val feedCost: BigDecimal,
    val overheadCost: BigDecimal,

    /** HPP cost for the period. */
    val hppCost: BigDecimal,

    /** HPP per kg (null when not available). */
    val hppPerKg: BigDecimal?,

    // ── Margin ──────────────────────────────────────────────────────────────────
    val sellingPricePerKg: BigDecimal?,
    val marginPerKg: BigDecimal?,
    val grossProfit: BigDecimal,
    val marginPercent: BigDecimal?,

    // ── Cash liquidity ──────────────────────────────────────────────────────────
    val cashIn: BigDecimal,
    val cashOut: BigDecimal,
    val openingCash: BigDecimal,
    val closingCash: BigDecimal,

    val receivableOutstanding: BigDecimal?,
    val payableOutstanding: BigDecimal?,
    val knownReceivableOutstanding: BigDecimal,
    val knownPayableOutstanding: BigDecimal,
    val receivableUncertainCount: Int,
    val payableUncertainCount: Int,
    val unclassifiedDebtCount: Int,

    // ── Labor ───────────────────────────────────────────────────────────────────
    /** Salary cost for staff in the period. */
    val employeeCost: BigDecimal = BigDecimal.ZERO,
    /** Labor cost not yet paid. */
    val employeePayableOutstanding: BigDecimal = BigDecimal.ZERO,

    // ── Cost accounting ─────────────────────────────────────────────────────────
    /** The feed consumed in the period. */
    val consumedFeedCost: BigDecimal = BigDecimal.ZERO,

    /** Farm HDP figures for the period; null when absent. */
    val farmHdp: FarmHdpDay? = null,
) {
    /** Operating cost = consumed feed + overhead. */
    val operatingCost: BigDecimal get() = consumedFeedCost + overheadCost

    /** Period cash movement (in − out). */
    val cashNet: BigDecimal get() = cashIn - cashOut

    /** Receivables, payables and unclassified debts of uncertain status. */
    val uncertainDebtCount: Int
        get() = receivableUncertainCount + payableUncertainCount + unclassifiedDebtCount
}
