package com.normeno.finance

import androidx.compose.runtime.Composable
import com.normeno.finance.ui.theme.NormenoTheme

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
        // This previews the full scaffold on the Entry route with sample dashboard data and a
        // filled draft. Every callback is a no-op, so taps in the preview change nothing.
        NormenoScaffold(
            headerSubtitle = "Contoh buku utama · Yogyakarta",
            currentRoute = AppDestination.Entry.route,
            onNavigate = {},
            onImportBackup = {},
            actionsEnabled = true,
            bottomNavigationEnabled = true,
            workspaceHealth = pratindo.sandbox.library.component.WorkspaceHealth(
                title = "Sinkronisasi aktif",
                detail = "Terhubung sebagai Admin Contoh, backup terbaru sudah tersimpan.",
            ),
        ) { _ ->
            EntryScreen(
                state = EntryUiState(
                    data = FinancePreviewData.dashboard,
                    draft = TransactionDraft(
                        amount = "125.500",
                        category = "Operasional",
                        date = "21/07/2026",
                        details = "Perlengkapan sampling",
                    ),
                    amountError = null,
                    dateError = null,
                ),
                actionsEnabled = true,
                onDateChange = {},
                onTimeChange = {},
                onAmountChange = {},
                onCategoryChange = {},
                onContactChange = {},
                onAccountChange = {},
                onDetailsChange = {},
                onConfirmClear = {},
                onSave = {},
            )
        }
    }
}
