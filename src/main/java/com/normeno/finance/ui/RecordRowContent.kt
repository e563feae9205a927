package com.normeno.finance.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RecordRowContent(
    private val record: RecordItem,
    private val onEdit: (Editing) -> Unit
) {
    // Card body: a single record row that opens the record for editing when clicked.
    @Composable
    fun ColumnScope.Content() {
        // Keyed on onEdit and record, so the same click lambda is reused until one of them
        // changes.
        val onClick = remember(onEdit, record) { { onEdit(Editing(record.kind, record.id)) } }
        RecordRow(record, onClick)
    }
}
