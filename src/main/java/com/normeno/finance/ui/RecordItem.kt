/*
 * Holds one display row for an entry of some kind; status defaults to null.
 */
package com.normeno.finance.ui

import java.time.LocalDate

data class RecordItem(
    val kind: EntryKind,
    val id: String,
    val date: LocalDate,
    val title: String,
    val subtitle: String,
    val value: String,
    val status: String? = null,
)
