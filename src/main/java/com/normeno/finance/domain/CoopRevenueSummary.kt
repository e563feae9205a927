/*
 * Derives day totals from per-coop rows, where null means nothing was recorded rather than zero,
 * and unassigned feed counts only when flagged.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class CoopRevenueSummary(
    val date: LocalDate,
    val rows: List<CoopRevenue>,
    val unassignedFeedCost: BigDecimal,
    val salaryCost: BigDecimal,
    val hasUnassignedFeed: Boolean
) {
    val completed: List<CoopRevenue> = rows.filter { it.net != null }
    val revenue: BigDecimal? = rows.mapNotNull { it.revenue }.sumWhenRecorded()
    val feedCost: BigDecimal? =
        (rows.mapNotNull { it.feedCost } + listOfNotNull(unassignedFeedCost.takeIf { hasUnassignedFeed }))
            .sumWhenRecorded()
    /**
     * Salary alone counts only when nonzero; with no feed and salary 0, totalCost is null.
     */
    val totalCost: BigDecimal? = feedCost?.add(salaryCost) ?: salaryCost.takeIf { it.signum() != 0 }
    /**
     * The result is null only when both revenue and cost are null; revenue 100 with no costs gives
     * 100.
     */
    val result: BigDecimal? =
        if (revenue != null || totalCost != null) (revenue ?: BigDecimal.ZERO)
            .subtract(totalCost ?: BigDecimal.ZERO) else null

    /** Sum of the values, or null when nothing was recorded. */
    private fun List<BigDecimal>.sumWhenRecorded(): BigDecimal? =
        takeIf { it.isNotEmpty() }?.fold(BigDecimal.ZERO) { total, value -> total.add(value) }
}
