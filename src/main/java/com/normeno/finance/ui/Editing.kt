/*
 * Identifies the entry being edited by its kind and an optional id.
 */
package com.normeno.finance.ui

data class Editing(val kind: EntryKind, val id: String? = null)
