package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook

/**
 * The form sheet of the EMPLOYEES, RETAIL, GENERAL and PAYMENTS pages: a title, the fields, the
 * refusal of the last try ([error], tagged `<tag>_error`) and Batal / Simpan (`<tag>_save`).
 * [onDelete], when given, adds "Hapus" (`<tag>_delete`) on the start side.
 */
@Composable
internal fun FormSheet(
    title: String,
    tag: String,
    error: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDelete: (() -> Unit)? = null,
    cancel: @Composable RowScope.() -> Unit = { Text("Batal") },
    save: @Composable RowScope.() -> Unit = { Text("Simpan") },
    content: @Composable ColumnScope.() -> Unit,
) {
    AppBottomSheet(onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
            if (error != null) {
                Text(error, Modifier.testTag("${tag}_error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (onDelete != null) {
                    TextButton(onDelete, Modifier.testTag("${tag}_delete"), enabled = !busy) {
                        Text("Hapus", color = MaterialTheme.colorScheme.error)
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onDismiss, content = cancel)
                AppButton(onSave, Modifier.testTag("${tag}_save"), enabled = !busy, content = save)
            }
        }
    }
}

/**
 * Hands the book that [change] makes to [onSave] and returns true; when a rule refuses it, shows
 * the rule's message through [onError] and returns false.
 */
internal inline fun saveOrShow(onSave: (FinanceBook) -> Unit, onError: (String?) -> Unit, change: () -> FinanceBook): Boolean =
    runCatching(change).fold(
        { onError(null); onSave(it); true },
        { onError(it.message ?: "Periksa kembali isian."); false },
    )
