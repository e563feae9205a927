/*
 * Holds composable lambdas that the entry editor and its previews pass as slot content: dialog
 * titles and texts, button labels, a close icon and whole sample screens. Each member is a val
 * that is assigned once when the object initializes, so every read returns the same lambda
 * instance. The sample editors call EntryEditor with SourceData.book(), previewDate and empty
 * callbacks. They differ only in the entry kind and in whether an error string is passed. Larger
 * samples are built by nesting smaller members, for instance the sample date dialog and the field
 * samples.
 */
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
     * Title slot for the confirmation dialog that asks whether to delete the entry.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = @Composable {
        Text(text = "Hapus catatan ini?")
    }

    /**
     * Body text for the delete dialog. It only displays the message and triggers no recalculation
     * itself.
     */
    internal val deleteDialogText: @Composable () -> Unit = @Composable {
        Text(text = "Catatan akan dihapus, lalu ringkasan dan grafik dihitung ulang.")
    }

    /**
     * sampleFieldsContent is read only when this lambda runs during composition, not while the
     * object initializes. Referring to a property declared further down is therefore fine, because
     * every property has been assigned before any composition can call this.
     */
    internal val sampleFields: @Composable () -> Unit = @Composable {
        Surface(content = sampleFieldsContent)
    }

    /**
     * Same setup as sampleSaleEditor, plus a fixed error message saying the customer is required.
     * This shows the error state without running any validation.
     */
    internal val sampleSaleEditorWithError: @Composable () -> Unit = @Composable {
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

    /**
     * One enabled ChoiceField whose value, Transfer, is one of its three options. onSelect ignores
     * the choice, so the shown value never changes.
     */
    internal val sampleChoiceFieldContent: @Composable () -> Unit = @Composable {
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

    /**
     * The example 1,5 uses a comma as the decimal separator, next to a plain integer.
     */
    internal val numberHint: @Composable () -> Unit = @Composable {
        Text(text = "Gunakan angka, misalnya 1,5 atau 10000.")
    }

    /**
     * Emits nothing. It fits any slot that requires ColumnScope content when nothing should be
     * drawn.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = @Composable {
    }

    /**
     * Colored with the theme's error color, as deleteConfirmText is, to mark the action as
     * destructive.
     */
    internal val deleteEntryText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hapus catatan", color = MaterialTheme.colorScheme.error)
    }

    internal val sampleDatePickText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Pilih")
    }

    internal val sampleCashInEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.CASH_IN),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    /**
     * The button shows only an icon, so the contentDescription is the only label that
     * accessibility services can announce.
     */
    internal val closeFormIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Tutup formulir")
    }

    internal val sampleFeedEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.FEED),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val sampleDateCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    internal val cancelDateText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    /**
     * Baseline sale editor without an error argument; it is the counterpart of
     * sampleSaleEditorWithError.
     */
    internal val sampleSaleEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.SALE),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val pickDateText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Pilih")
    }

    /**
     * rememberDatePickerState uses initialSelectedDateMillis only on first composition. The date
     * is converted at UTC midnight because the picker state holds UTC epoch milliseconds. For
     * example, epoch day 1 becomes 86,400,000.
     */
    internal val sampleDatePickerContent: @Composable ColumnScope.() -> Unit = @Composable {
        DatePicker(
            state = rememberDatePickerState(initialSelectedDateMillis = previewDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()),
        )
    }

    /**
     * Wraps the single-field sample in a Surface so it draws on the theme's surface color.
     */
    internal val sampleChoiceField: @Composable () -> Unit = @Composable {
        Surface(content = sampleChoiceFieldContent)
    }

    internal val sampleProductionEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.PRODUCTION),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    /**
     * The click handler is empty, so pressing the button neither closes nor changes the sample
     * dialog.
     */
    internal val sampleDateDismissButton: @Composable () -> Unit = @Composable {
        TextButton(onClick = {  }, content = sampleDateCancelText)
    }

    internal val sampleDeleteConfirmDialog: @Composable () -> Unit = @Composable {
        DeleteConfirmDialog(onDismiss = {}, onConfirm = {})
    }

    internal val sampleCashOutEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.CASH_OUT),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val sampleDateConfirmButton: @Composable () -> Unit = @Composable {
        TextButton(onClick = {  }, content = sampleDatePickText)
    }

    /**
     * Stacks one text input, one choice field and one date field with 12 dp gaps, so their sizes
     * and spacing appear together in one preview. Unlike sampleChoiceFieldContent, this
     * ChoiceField leaves enabled unset.
     */
    internal val sampleFieldsContent: @Composable () -> Unit = @Composable {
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

    /**
     * Cancel label for the due-date picker, kept separate from cancelDateText.
     */
    internal val cancelDueDateText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Batal")
    }

    internal val sampleDebtEditor: @Composable () -> Unit = @Composable {
        EntryEditor(
            data = SourceData.book(),
            editing = Editing(kind = EntryKind.DEBT),
            defaultDate = previewDate,
            isLoading = false,
            onDismiss = {},
            onSubmit = {},
        )
    }

    internal val deleteConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hapus", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Button label that removes the due date, as opposed to picking one.
     */
    internal val clearDueDateText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hapus tanggal jatuh tempo")
    }

    /**
     * Builds the sample dialog from sampleDateConfirmButton, sampleDateDismissButton and
     * sampleDatePickerContent, all read at composition time. onDismissRequest is empty, so tapping
     * outside the dialog or pressing back leaves it on screen.
     */
    internal val sampleDatePickerDialog: @Composable () -> Unit = @Composable {
        DatePickerDialog(onDismissRequest = {  }, confirmButton = sampleDateConfirmButton, dismissButton = sampleDateDismissButton, content = sampleDatePickerContent)
    }
}
