/*
 * One problem found during import, located by sheet and row.
 */
package com.normeno.finance.domain

data class ImportIssue(
    val sheet: String,
    val row: Int,
    val message: String,
)
