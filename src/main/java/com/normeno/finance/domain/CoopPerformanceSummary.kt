/*
 * Holds one date's per-coop performance rows with their totals, and turns coverage counts and
 * thresholds into one overall status.
 */
package com.normeno.finance.domain

import java.time.LocalDate

data class CoopPerformanceSummary(
    val date: LocalDate,
    val rows: List<CoopPerformanceRow>,
    val total: CoopPerformanceMetrics,
    val hdpCoopCount: Int,
    val hppCoopCount: Int,
    val fcrCoopCount: Int,
    val hasUnassignedFeed: Boolean,
    val totalHdpFromFarm: Boolean = false,
    val totalHdpEstimated: Boolean = false
) {
    val totalStatus: CoopPerformanceStatus
        get() = when {
            // A row with null eggKg fails this check, so any coop without a harvest blocks
            // NO_PRODUCTION; an empty list skips this branch.
            rows.isNotEmpty() && rows.all { it.eggKg?.signum() == 0 } -> CoopPerformanceStatus.NO_PRODUCTION
            // A farm-level HDP waives per-coop HDP coverage, but FCR coverage and unassigned feed
            // still make the status INCOMPLETE.
            total.hdpPercent == null ||
                total.fcr == null ||
                (!totalHdpFromFarm && hdpCoopCount < rows.size) ||
                fcrCoopCount < rows.size ||
                hasUnassignedFeed -> CoopPerformanceStatus.INCOMPLETE
            total.hdpPercent >= CoopPerformanceCalculator.MIN_HDP_PERCENT &&
                total.fcr <= CoopPerformanceCalculator.MAX_FCR -> CoopPerformanceStatus.GOOD
            else -> CoopPerformanceStatus.REVIEW
        }
}
