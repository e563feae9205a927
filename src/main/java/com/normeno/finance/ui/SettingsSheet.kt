/*
 * Edits or shows the book's FinanceSettings and offers the JSON backup, the update panel, the icon
 * credits and, when onLogout is given, the logout. The fields start as text drawn from the current
 * settings. Saving builds new settings, remembers them in sent and passes a copy of the book to
 * onSave. The sheet closes itself only when a book arrives whose settings equal sent, so the typed
 * text stays while a save is pending or refused. Without canEdit the settings are shown read-only.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceSettings
import java.math.BigDecimal

/**
 * The "Pengaturan usaha" sheet: the book's [FinanceSettings] (owner only, since the server keeps an
 * employee's book apart from its settings), the JSON backup through [onExport], the icon credits,
 * the update panel through [onOpenUpdate] and, for a signed-in user, the logout. After [onSave]
 * the sheet stays open until the book that carries the sent settings arrives, so a refused save
 * keeps what was typed.
 */
@Composable
fun SettingsSheet(
    book: FinanceBook,
    busy: Boolean,
    canEdit: Boolean,
    onSave: (FinanceBook) -> Unit,
    onExport: () -> Unit,
    onLogout: (() -> Unit)?,
    onDismiss: () -> Unit,
    onOpenUpdate: () -> Unit,
) {
    val settings = book.settings
    // These drafts are remembered once, so a later change to book.settings does not overwrite what
    // has been typed.
    var farmName by remember { mutableStateOf(settings.farmName) }
    var cash by remember { mutableStateOf(draftText(settings.initialCashBalance)) }
    var kgPerBundle by remember { mutableStateOf(draftText(settings.kgPerBundle)) }
    var stock by remember { mutableStateOf(draftText(settings.initialStockKg)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until the first save, so the effect below cannot close the sheet before anything
    // is sent.
    var sent by remember { mutableStateOf<FinanceSettings?>(null) }
    // Runs whenever the settings change. For example, after sending 5000 as opening cash, the
    // sheet closes when a book carrying exactly those settings arrives; a refused save never
    // brings it, so the sheet stays open.
    LaunchedEffect(settings) { if (settings == sent) onDismiss() }
    // Dismissing by swipe or outside tap does nothing while busy, as does the close button.
    AppBottomSheet({ if (!busy) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(24.dp)
                .testTag("settings_sheet"),
            Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pengaturan usaha", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                AppIconButton(onDismiss, enabled = !busy) { Icon(Icons.Rounded.Close, "Tutup") }
            }
            if (canEdit) {
                InputField("Nama peternakan", "settings_farm_name", farmName, { farmName = it })
                InputField("Kas awal (Rp)", "settings_opening_cash", cash, { cash = it }, true)
                InputField("Kg per ikat", "settings_kg_per_bundle", kgPerBundle, { kgPerBundle = it }, true)
                InputField("Stok awal (kg)", "settings_opening_stock", stock, { stock = it }, true)
                error?.let { Text(it, Modifier.testTag("settings_error"), color = MaterialTheme.colorScheme.error) }
                AppButton(
                    {
                        // amount throws IllegalArgumentException naming the field; runCatching
                        // keeps that message for the error text.
                        runCatching {
                            // The farm name is trimmed; blank numeric fields become zero.
                            FinanceSettings(
                                farmName.trim(),
                                amount(cash, "kas awal"),
                                amount(kgPerBundle, "kg per ikat"),
                                amount(stock, "stok awal"),
                            )
                        }.onSuccess {
                            // The error is cleared and sent is set before onSave, so the settings
                            // to wait for are already known when a new book comes back.
                            error = null
                            sent = it
                            onSave(book.copy(settings = it))
                        }.onFailure { error = it.message }
                    },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings_save"),
                    enabled = !busy,
                ) { Text("Simpan pengaturan") }
            } else {
                SurfaceCard {
                    DetailRow("Nama peternakan", settings.farmName)
                    DetailRow("Kas awal", rupiah(settings.initialCashBalance))
                    DetailRow("Kg per ikat", number(settings.kgPerBundle, 2))
                    DetailRow("Stok awal", "${number(settings.initialStockKg, 2)} kg")
                }
            }
            Text(
                "Cadangan menyimpan seluruh buku sebagai berkas JSON di tempat yang Anda pilih.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(onExport, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings_export"), content = ComposableSingletonsComponents.simpanCadanganText)
            TextButton(onOpenUpdate, Modifier.fillMaxWidth().testTag("settings_update")) {
                Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(18.dp))
                Text("Pembaruan aplikasi", Modifier.padding(start = 8.dp))
            }
            IconCredits()
            // Shown only when a logout action is given.
            onLogout?.let {
                TextButton(it, Modifier.fillMaxWidth().testTag("settings_logout"), enabled = !busy) {
                    Icon(Icons.AutoMirrored.Rounded.Logout, null, Modifier.size(18.dp))
                    Text("Keluar", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * Formats a stored value for editing: 5000.00 becomes "5000" and 1.50 becomes "1,5". toPlainString
 * avoids the exponent form that stripTrailingZeros gives 5000.00.
 */
private fun draftText(value: BigDecimal): String = value.stripTrailingZeros().toPlainString().replace('.', ',')

/** A blank field is zero; anything else must read as a number. */
private fun amount(text: String, label: String): BigDecimal =
    if (text.isBlank()) BigDecimal.ZERO else parseNumber(text) ?: throw IllegalArgumentException("Isi $label dengan angka yang valid.")
