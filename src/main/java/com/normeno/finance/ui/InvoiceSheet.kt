/*
 * Shows a bottom sheet that previews an invoice built from one or more sales and lets the user
 * save it as a PNG or share it. The sales are merged into one invoice value, which feeds both the
 * preview and the two export actions. Saving happens in two phases: capturePng is given
 * pendingExport, and the picker callback reads a file path back from that state as the image to
 * write. The sheet refuses to close and both buttons are disabled until the picker result is
 * handled. Error and success notes are held in saveable state.
 */
package com.normeno.finance.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleInvoices
import com.normeno.finance.invoice.InvoiceImage
import com.normeno.finance.invoice.InvoiceSharing
import com.normeno.finance.ui.theme.AppShape
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single-sale form that wraps the sale in a one-element list, so both entry points render and
 * export the same way.
 */
@Composable
fun InvoiceSheet(book: FinanceBook, sale: Sale, onDismiss: () -> Unit) =
    InvoiceSheet(book, listOf(sale), onDismiss)

@Composable
fun InvoiceSheet(book: FinanceBook, sales: List<Sale>, onDismiss: () -> Unit) {
    // The merged invoice is rebuilt only when book or sales change, not on every recomposition.
    val invoice = remember(book, sales) { SaleInvoices.combine(book, sales) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with plain remember, unlike the three saveable states below, so it resets to false if
    // the activity is recreated. The saveable ones hold only Strings, so they can be stored in the
    // saved state.
    val preparing = remember { mutableStateOf(false) }
    // Path of a rendered PNG that is waiting for the save picker to return. Null means no export
    // is in flight.
    val pendingExport = rememberSaveable { mutableStateOf<String?>(null) }
    val exportError = rememberSaveable { mutableStateOf<String?>(null) }
    val exportMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // True from the moment a save starts until the picker result is handled. It blocks dismissal
    // and disables both buttons, so a pending temp file cannot be orphaned by closing the sheet.
    val busy = preparing.value || pendingExport.value != null

    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(InvoiceImage.MIME_TYPE)) { uri ->
            val source = pendingExport.value?.let(::File)
            // A null uri means the picker was cancelled, so the already rendered file is deleted
            // and the pending state is cleared.
            if (uri == null) {
                source?.delete()
                pendingExport.value = null
            } else if (source == null) {
                pendingExport.value = null
                exportError.value = "PNG belum tersedia. Pilih Simpan PNG lagi."
            } else {
                // Here pendingExport is not cleared. saveInvoiceImage receives it together with
                // preparing and the message states, so it controls when busy drops back to false.
                scope.launch {
                    exportError.value = null
                    exportMessage.value = null
                    saveInvoiceImage(source, uri, context, exportMessage, exportError, pendingExport, preparing)
                }
            }
        }

    // Swipe or scrim dismissal is ignored while busy. This matches the close button, which is
    // disabled in the same case.
    AppBottomSheet(onDismiss = { if (!busy) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(.9f)
                .navigationBarsPadding()
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ReceiptLong,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
                // The title switches to the combined wording once the invoice holds more than one
                // order. For example, orderCount 2 gives "Invoice gabungan".
                Text(
                    if (invoice.orderCount > 1) "Invoice gabungan" else "Invoice",
                    Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                    style = MaterialTheme.typography.titleLarge
                )
                AppIconButton(onClick = onDismiss, enabled = !busy) {
                    Icon(Icons.Rounded.Close, "Tutup")
                }
            }

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
                    .testTag("invoice_preview"),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Surface(shape = AppShape.card, color = Color(0xFF162B42)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        BrandLogo(Modifier.size(58.dp), "Logo Tani Sejahtera")
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(invoice.farm, color = Color.White, style = MaterialTheme.typography.titleLarge)
                            Text(
                                "${invoice.orderCount} nota · ${invoice.channel}",
                                color = Color(0xFFBFD5E5),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.testTag("invoice_order_count")
                            )
                        }
                    }
                }

                Text(
                    invoice.number,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("invoice_number")
                )
                // A single date is shown when the first and last dates match. Otherwise a range is
                // shown, for example first 3 May and last 7 May gives "3 May – 7 May" in
                // dateLabel's format.
                Text(
                    if (invoice.firstDate == invoice.date) {
                        dateLabel(invoice.date)
                    } else {
                        "${dateLabel(invoice.firstDate)} – ${dateLabel(invoice.date)}"
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                HorizontalDivider()
                Text(invoice.customer, style = MaterialTheme.typography.titleLarge)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(invoice.channel, style = MaterialTheme.typography.bodySmall)
                    StatusBadge(invoice.status)
                }

                HorizontalDivider()
                // Orders are numbered from 1 for display. Index 0 is shown as "Nota 1".
                invoice.orders.forEachIndexed { index, order ->
                    Text(
                        "Nota ${index + 1} · ${dateLabel(order.date)}",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        order.number,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    order.lines.forEach { line ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(line.label, style = MaterialTheme.typography.titleSmall)
                            // Lines already measured in kg show only the weight. Any other unit
                            // shows quantity, unit and the kg weight together, such as 3 sacks of
                            // 150 kg each shown as "3 karung · 150 kg" in number's format.
                            Text(
                                "Jumlah: " + if (line.unit == "kg") {
                                    "${number(line.kilograms, 4)} kg"
                                } else {
                                    "${number(line.quantity, 4)} ${line.unit} · ${number(line.kilograms, 4)} kg"
                                },
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // signum() tests only the sign, so a zero price counts as unset
                            // whatever its scale. That case shows "Harga belum ditetapkan" instead
                            // of a price calculation.
                            Text(
                                if (line.pricePerKg.signum() == 0) {
                                    "Harga belum ditetapkan"
                                } else {
                                    "${number(line.kilograms, 4)} kg × ${rupiah(line.pricePerKg)}/kg"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The subtotal appears only for a strictly positive price, so a zero
                            // price never shows a zero subtotal.
                            if (line.pricePerKg.signum() > 0) {
                                Text(
                                    "Subtotal: ${rupiah(line.total)}",
                                    style = MaterialTheme.typography.titleSmall
                                )
                            }
                            // Delivery date is optional per line. Nothing is rendered when it is
                            // null.
                            line.deliveryDate?.let {
                                Text("Dikirim ${dateLabel(it)}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Per-order totals are listed only for combined invoices. A single order
                    // relies on the invoice totals below. Payments are always shown in rupiah,
                    // while total and remainder fall back to "Menunggu harga" for an unpriced
                    // order.
                    if (invoice.orders.size > 1) {
                        DetailRow("Total nota ${index + 1}", if (order.priced) rupiah(order.total) else "Menunggu harga")
                        DetailRow("Sudah dibayar", rupiah(order.paid))
                        DetailRow("Sisa nota", if (order.priced) rupiah(order.outstanding) else "Menunggu harga")
                    }
                    // Notes that are empty or whitespace only are skipped.
                    if (order.notes.isNotBlank()) {
                        Text(order.notes, style = MaterialTheme.typography.bodyMedium)
                    }
                    HorizontalDivider()
                }
                // Two slot lambdas each receive the modifier AdaptiveColumns hands them, and that
                // modifier is applied to its own text. The grand total is shown only when the
                // whole invoice is priced.
                AdaptiveColumns(
                    Modifier,
                    { modifier -> Text("Total ${invoice.orderCount} nota", modifier, style = MaterialTheme.typography.titleSmall) },
                    { modifier ->
                        Text(
                            if (invoice.priced) rupiah(invoice.total) else "Menunggu harga",
                            modifier.testTag("invoice_total"),
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                )
                // The received amount is shown even for an unpriced invoice, because payments do
                // not depend on prices.
                DetailRow("Sudah diterima", rupiah(invoice.paid))
                Surface(
                    shape = AppShape.field,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text("Sisa tagihan", style = MaterialTheme.typography.bodySmall)
                        // The outstanding balance is shown only when every price is known.
                        // Otherwise it says prices are incomplete instead of showing a partial
                        // sum.
                        Text(
                            if (invoice.priced) rupiah(invoice.outstanding) else "Harga belum lengkap",
                            Modifier.testTag("invoice_outstanding"),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }

                Text("Transfer bank", style = MaterialTheme.typography.titleMedium)
                // SelectionContainer lets the user select and copy the transfer details.
                SelectionContainer {
                    Text(
                        "Bank Contoh · 0000000000 a.n. Usaha Tani Contoh",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    "Cantumkan nama pelanggan atau nomor invoice pada berita transfer.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            HorizontalDivider()
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Error and success notes sit above the buttons. Each action clears both before it
                // starts, so at most one stale note is never mixed with a new result.
                exportError.value?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("invoice_export_error")
                    )
                }
                exportMessage.value?.let { message ->
                    Text(
                        message,
                        color = Color(0xFF13776C),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("invoice_export_success")
                    )
                }
                // preparing is set true before the coroutine is launched, so busy becomes true and
                // the button disables right away, before capturePng starts.
                AppButton(
                    onClick = {
                        exportError.value = null
                        exportMessage.value = null
                        preparing.value = true
                        // capturePng renders the PNG and opens the save picker; the picked
                        // file is written by saveInvoiceImage above.
                        scope.launch {
                            capturePng(saveLauncher, invoice, context, pendingExport, exportError, preparing)
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("invoice_save_image")
                ) {
                    Icon(Icons.Rounded.Download, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label reads as preparing for the whole busy period, including while the
                    // save picker is open.
                    Text(if (busy) "Menyiapkan PNG…" else "Simpan PNG")
                }
                // Shares the PNG through InvoiceFileProvider: an ACTION_SEND with its content URI.
                OutlinedButton(
                    onClick = {
                        exportError.value = null
                        exportMessage.value = null
                        scope.launch {
                            // createIntent runs on Dispatchers.Default, and the chooser is started
                            // back in the composition scope. runCatching turns any failure into
                            // the on-screen error, using a default text when the exception has no
                            // message. The share action does not set preparing, so it does not
                            // make the sheet busy.
                            runCatching { withContext(Dispatchers.Default) { InvoiceSharing.createIntent(context, invoice) } }
                                .onSuccess { context.startActivity(Intent.createChooser(it, "Bagikan invoice")) }
                                .onFailure { exportError.value = it.message ?: "Invoice belum dapat dibagikan." }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("invoice_share"),
                    shape = AppShape.field
                ) {
                    Icon(Icons.Rounded.Share, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Bagikan")
                }
            }
        }
    }
}
