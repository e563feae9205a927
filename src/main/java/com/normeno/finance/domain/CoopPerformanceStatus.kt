/*
 * Outcomes that CoopPerformanceRow.status picks from a row's metrics.
 */
package com.normeno.finance.domain

enum class CoopPerformanceStatus { GOOD, REVIEW, NO_PRODUCTION, INCOMPLETE }
