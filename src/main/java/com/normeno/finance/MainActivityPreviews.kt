package com.normeno.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.Editing
import com.normeno.finance.ui.EntryEditor
import com.normeno.finance.ui.EntryKind
import com.normeno.finance.ui.NormenoApp
import com.normeno.finance.ui.previewDate
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppShape
import com.normeno.finance.ui.theme.NormenoTheme

/** The kind of a [FeedbackBanner], which sets its colours. */
enum class FeedbackType { SUCCESS }

/** A spinner above [message], centred on the background, while the book is being prepared. */
@Composable
fun LoadingStateMessage(message: String) {
    StateMessage(message) { CircularProgressIndicator() }
}

/** [message] under an error icon, centred on the background, when the app can't start. */
@Composable
fun StartupErrorMessage(message: String) {
    StateMessage(message) { Icon(Icons.Rounded.ErrorOutline, null, tint = MaterialTheme.colorScheme.error) }
}

@Composable
private fun StateMessage(message: String, icon: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center) {
            Column(Modifier.padding(32.dp), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally) {
                icon()
                Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** A one-line outcome note with a close button that calls [onDismiss]. */
@Composable
fun FeedbackBanner(message: String, type: FeedbackType, onDismiss: () -> Unit) {
    val (container, content) = when (type) {
        FeedbackType.SUCCESS -> AppColors.connectedContainer to AppColors.connected
    }
    Surface(Modifier.fillMaxWidth().padding(16.dp), shape = AppShape.field, color = container, contentColor = content) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CheckCircle, null)
            Text(message, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium)
            IconButton(onDismiss) { Icon(Icons.Rounded.Close, "Tutup") }
        }
    }
}

/**
 * Previews turn off dynamic color so they render the fixed theme palette rather than colors taken
 * from the device wallpaper.
 */
@Composable
fun LoadingStatePreview() {
    NormenoTheme(dynamicColor = false) {
        LoadingStateMessage(message = "Menyiapkan buku keuangan…")
    }
}

@Composable
fun ErrorStatePreview() {
    NormenoTheme(dynamicColor = false) {
        StartupErrorMessage(message = "Buku keuangan belum bisa dibuka.")
    }
}

@Composable
fun SuccessFeedbackPreview() {
    NormenoTheme(dynamicColor = false) {
        FeedbackBanner(
            message = "Transaksi manual berhasil disimpan.",
            type = FeedbackType.SUCCESS,
            onDismiss = {},
        )
    }
}

@Composable
fun MainActivityPreview() {
    NormenoTheme(dynamicColor = false) {
        // This previews the full shell over the sample book with the entry editor open on a new
        // cash-out. Every callback is a no-op, so taps in the preview change nothing.
        NormenoApp(SourceData.book())
        EntryEditor(SourceData.book(), Editing(EntryKind.CASH_OUT), previewDate, false, {}, {})
    }
}
