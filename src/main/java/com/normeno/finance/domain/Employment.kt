package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

/**
 * The limit is exclusive, so amounts have at most 16 whole digits.
 */
private val salaryLimit = BigDecimal("10000000000000000")
/**
 * Allows 1 to 40 letters, digits, underscores or hyphens.
 */
internal fun validEmployeeId(value: String) = Regex("[A-Za-z0-9_-]{1,40}").matches(value)
internal fun validEmploymentDate(value: LocalDate) = value.year in 1000..9999
// Positive, below the limit and with at most four decimal places.
internal fun validSalary(value: BigDecimal) =
    value.signum() > 0 && value < salaryLimit && value.stripTrailingZeros().scale() <= 4
