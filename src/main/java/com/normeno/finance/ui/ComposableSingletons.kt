package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.SourceData
import java.time.ZoneOffset

/**
 * Shared composable lambdas used by the entry editor and its previews.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object `ComposableSingletons$EntryEditorKt` {
    /**
     * Each lambda is held in a val of this object, so every use site gets the same instance and
     * its identity never changes between recompositions.
     */
    internal val `lambda$13032830`: @Composable () -> Unit = @Composable {
        Text(text = "Hapus catatan ini?")
    }

    internal val `lambda$248711005`: @Composable () -> Unit = @Composable {
        Text(text = "Catatan akan dihapus, lalu ringkasan dan grafik dihitung ulang.")
    }

    internal val `lambda$310455025`: @Composable () -> Unit = @Composable {
        // Surface supplies the theme's background and content colour, which the bare Column does
        // not.
        Surface(content = `lambda$-1180683978`)
    }

    internal val `lambda$682711133`: @Composable () -> Unit = @Composable {
        // This is the same SALE setup as the plain sale sample plus an error string, so the two
        // differ only in the error state.
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.SALE),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
            error = "Pelanggan wajib diisi.",
        )
    }

    internal val `lambda$841974943`: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ChoiceField(
                label = "Metode",
                value = "Transfer",
                options = listOf("Cash", "Transfer", "Tempo"),
                enabled = true,
                onSelect = { _ ->
                    // no-op
                },
            )
        }
    }

    internal val `lambda$939304917`: @Composable () -> Unit = @Composable {
        Text(text = "Gunakan angka, misalnya 1,5 atau 10000.")
    }

    internal val `lambda$-267416613`: @Composable ColumnScope.() -> Unit = @Composable {
    }

    internal val `lambda$958250985`: @Composable RowScope.() -> Unit = @Composable {
        // The error colour marks the destructive actions, here and on the "Hapus" confirm label.
        Text(text = "Hapus catatan", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1004749316`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Pilih")
    }

    /**
     * These EntryEditor samples share the book data, defaultDate and isLoading = false, and differ
     * only in EntryKind. There is one sample per kind.
     */
    internal val `lambda$1085740211`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.CASH_IN),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val `lambda$916959044`: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Tutup formulir")
    }

    internal val `lambda$1251322457`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.FEED),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    /**
     * Each "Batal" label is a separate val, so each call site keeps its own instance even though
     * the content is identical.
     */
    internal val `lambda$1343036866`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    internal val `lambda$28309149`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    internal val `lambda$36814082`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.SALE),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val `lambda$-260510241`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Pilih")
    }

    internal val `lambda$-638181718`: @Composable ColumnScope.() -> Unit = @Composable {
        DatePicker(
            state = rememberDatePickerState(initialSelectedDateMillis = previewDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()),
        )
    }

    internal val `lambda$-356849788`: @Composable () -> Unit = @Composable {
        Surface(content = `lambda$841974943`)
    }

    internal val `lambda$-774503884`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.PRODUCTION),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val `lambda$-689575201`: @Composable () -> Unit = @Composable {
        TextButton(onClick = {  }, content = `lambda$1343036866`)
    }

    internal val `lambda$-693457769`: @Composable () -> Unit = @Composable {
        // Both callbacks are no-ops, so confirming in this sample deletes nothing.
        DeleteConfirmDialog(onDismiss = {}, onConfirm = {})
    }

    internal val `lambda$-821893000`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.CASH_OUT),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val `lambda$-1027862751`: @Composable () -> Unit = @Composable {
        TextButton(onClick = {  }, content = `lambda$1004749316`)
    }

    internal val `lambda$-1180683978`: @Composable () -> Unit = @Composable {
        // The 12.dp gap separates the three stacked fields. The single-field sample above uses
        // Arrangement.Top because it has nothing to space.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InputField(
                label = "Jumlah ikat",
                value = "previewBundles",
                placeholder = "12",
                onValueChange = { _ ->
                    // no-op
                },
                numeric = true,
            )
            ChoiceField(
                label = "Metode",
                value = "Transfer",
                options = listOf("Cash", "Transfer", "Tempo"),
                onSelect = { _ ->
                    // no-op
                },
            )
            DateField(
                label = "Tanggal transaksi",
                value = "previewDate",
                display = "2026-08-04",
                onClick = {
                    // no-op
                },
            )
        }
    }

    internal val `lambda$-1290915198`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    internal val `lambda$-1356687026`: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.DEBT),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val `lambda$-1526593373`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hapus", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-2054916856`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hapus tanggal jatuh tempo")
    }

    internal val `lambda$-2060438029`: @Composable () -> Unit = @Composable {
        // The dismiss request and both buttons are no-ops, so nothing here closes the dialog.
        DatePickerDialog(onDismissRequest = {  }, confirmButton = `lambda$-1027862751`, dismissButton = `lambda$-689575201`, content = `lambda$-638181718`)
    }
}
