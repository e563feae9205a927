/*
 * Builds the monthly recap screen for a FinanceBook and a selected date. The date is reduced to
 * its YearMonth, MonthlyRecaps.create turns the book and month into a MonthlyRecap, and each
 * LazyColumn item renders one group of that recap's figures. Picking another period only calls
 * onDateChange, so the caller owns the date and recomposes the page. PNG export runs in two steps
 * that share the exporting, snapshot and feedback states: the button starts exportRecapImage with
 * the document launcher, then the launcher's result callback either discards the snapshot file or
 * passes it to saveRecapImage. monthlyRecapNotes turns counters on the recap into the explanation
 * lines.
 */
package com.normeno.finance.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.MonthlyRecap
import com.normeno.finance.domain.MonthlyRecaps
import com.normeno.finance.invoice.InvoiceImage
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppRadius
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * Stateless about the period: the date comes in from the caller and goes back out through
 * onDateChange, while the dialog flag and the three export states live in this composition.
 */
@Composable
fun MonthlyRecapPage(
    book: FinanceBook,
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read again on every recomposition and used only for the current-month label, not for the
    // recap itself.
    val today = LocalDate.now()
    // Any day inside the same month gives the same YearMonth, so moving the date within a month
    // does not change the recap key below.
    val month = YearMonth.from(date)
    // Keyed on book and month, so the recap is rebuilt only when a different book or a different
    // month arrives; other recompositions reuse the stored value.
    val recap = remember(book, month) { MonthlyRecaps.create(book, month) }
    // Not remembered, so the notes are rebuilt from the cached recap on each recomposition.
    val notes = monthlyRecapNotes(recap)
    // Controls the salary example dialog, which is drawn outside the LazyColumn at the end of this
    // function.
    var salaryExample by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as states, not only delegates, because exportRecapImage and saveRecapImage take them.
    val exportingState = remember { mutableStateOf(false) }
    val snapshotState = remember { mutableStateOf<File?>(null) }
    val feedbackState = remember { mutableStateOf<String?>(null) }
    var exporting by exportingState
    var snapshot by snapshotState
    var feedback by feedbackState
    // CreateDocument hands the chosen destination to the lambda, or null when the user cancels the
    // save picker.
    val saveImage = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(InvoiceImage.MIME_TYPE),
    ) { destination ->
        val source = snapshot
        // On a cancelled picker or with no snapshot file, the file is deleted if it exists and
        // both flags are reset, so the button becomes usable again; feedback is left unchanged in
        // this branch.
        if (destination == null || source == null) {
            source?.delete()
            snapshot = null
            exporting = false
        } else {
            // The coroutine runs in the page's scope, so leaving the composition cancels an
            // unfinished save.
            scope.launch {
                // From here saveRecapImage owns the snapshot file and the cleanup, reporting back
                // through the feedback, snapshot and exporting states.
                saveRecapImage(source, context, destination, feedbackState, snapshotState, exportingState)
            }
        }
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Whatever month is picked is turned into its first day before reaching the
                // caller, so the date this page receives after a pick is always day 1.
                PeriodPicker(month, { onDateChange(it.atDay(1)) })
                // The running-month label appears only while the viewed month equals the month of
                // today.
                if (month == YearMonth.from(today)) {
                    Text("Bulan berjalan · ${dateLabel(today)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item { MonthlyResultCard(recap) }
        // With no activity the empty-state message is added, but every section below still renders
        // with its values.
        if (!recap.hasActivity) item { EmptyState("Belum ada transaksi bulan ini.") }
        item {
            RecapSection("Omzet penjualan") {
                RecapDetail("Total omzet", rupiah(recap.salesRevenue), "recap_revenue")
                recap.salesByChannel.forEach { DetailRow(it.label, rupiah(it.amount)) }
                Text(
                    "Bakul, Eceran, dan Umum mengikuti tanggal nota. " +
                        "Pembayaran nota tidak ditambahkan lagi ke omzet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            RecapSection("Pengeluaran bulan ini") {
                RecapDetail("Gaji yang sudah dibayar", rupiah(recap.salaryPaid), "recap_salary_paid")
                // Cash expense rows labelled Gaji, in any letter case, are left out here because
                // the salary-paid row above already shows salary.
                recap.cashExpenses.filterNot { it.label.equals("Gaji", true) }
                    .forEach { DetailRow(it.label, rupiah(it.amount)) }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The same cashOut value appears again as cash out in the cash-flow section, so
                // both sections agree on total spending.
                RecapDetail("Total pengeluaran", rupiah(recap.cashOut), "recap_expenses")
                Text(
                    "Gaji masuk saat dibayar. Gaji yang belum dibayar belum mengurangi hasil bulan ini.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only raises the dialog flag; the dialog itself is shown at the end of
                // MonthlyRecapPage.
                TextButton(
                    onClick = { salaryExample = true },
                    modifier = Modifier.testTag("recap_salary_example"),
                ) { Text("Lihat contoh gaji bulanan") }
            }
        }
        item {
            RecapSection("Telur & harga jual") {
                RecapDetail("Perolehan telur", "${number(recap.productionBundles, 2)} ikat", "recap_production_bundles")
                DetailRow("Berat perolehan", "${number(recap.productionKg, 2)} kg")
                // The denominator is the real length of the viewed month, so it reads 28, 29, 30
                // or 31 depending on the month.
                DetailRow("Hari tercatat", "${recap.productionDays} dari ${month.lengthOfMonth()} hari")
                DetailRow("Telur terjual", "${number(recap.salesBundles, 2)} ikat · ${number(recap.salesKg, 2)} kg")
                // A null selling price shows a not-yet-available text instead of an amount.
                RecapDetail(
                    "Harga jual rata-rata",
                    recap.sellingPricePerKg?.let { "${rupiah(it)}/kg" } ?: "Belum tersedia",
                    "recap_selling_price",
                )
                Text(
                    "1 ikat = ${number(recap.kgPerBundle, 2)} kg. Harga rata-rata = omzet ÷ kg terjual, " +
                        "termasuk harga cream yang tersimpan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            RecapSection("Estimasi HPP") {
                // Both cost figures are nullable, and a null value shows the same
                // not-yet-available text.
                RecapDetail("HPP per kg telur", recap.hppPerKg?.let { "${rupiah(it)}/kg" } ?: "Belum tersedia", "recap_hpp_kg")
                RecapDetail("HPP per ikat", recap.hppPerBundle?.let { "${rupiah(it)}/ikat" } ?: "Belum tersedia", "recap_hpp_bundle")
                // The second sentence depends on whether productionKg is zero: at zero it asks the
                // user to record production, otherwise it says the cost follows the recorded
                // production.
                Text(
                    "Total pengeluaran ÷ kg perolehan telur. " +
                        if (recap.productionKg.signum() == 0) "Catat perolehan agar HPP dapat dihitung."
                        else "HPP mengikuti perolehan yang sudah dicatat.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            RecapSection("Arus kas bulan ini") {
                DetailRow("Saldo awal", rupiah(recap.openingCash))
                DetailRow("Kas masuk", rupiah(recap.cashIn))
                DetailRow("Kas keluar", rupiah(recap.cashOut))
                // Only the net change carries a test tag; the other cash rows are plain DetailRow
                // calls.
                RecapDetail("Perubahan kas", rupiah(recap.cashNet), "recap_cash_net")
                DetailRow("Saldo akhir", rupiah(recap.closingCash))
                DetailRow("Sisa tagihan nota bulan ini (saat ini)", rupiah(recap.outstandingNow))
                Text(
                    "Kas mengikuti tanggal penerimaan/pembayaran; dapat mencakup pelunasan nota bulan lain atau tambahan modal.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            RecapSection("Keterangan perhitungan") {
                notes.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // exporting is set before the coroutine starts, so the button disables at once and
                // a second tap cannot start a parallel export; old feedback is cleared at the same
                // moment.
                Button(
                    onClick = {
                        exporting = true
                        feedback = null
                        scope.launch { exportRecapImage(saveImage, recap, context, book, snapshotState, exportingState, feedbackState) }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("recap_save_png"),
                    enabled = !exporting && recap.hasActivity,
                ) {
                    Icon(Icons.Rounded.Download, null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label follows the exporting flag, which the launcher callback or
                    // saveRecapImage resets through exportingState.
                    Text(if (exporting) "Menyiapkan gambar…" else "Simpan rekap PNG")
                }
                // Feedback appears only when some step has set it; a new export clears it first.
                feedback?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Drawn after the list so the dialog sits over the page; dismissing or tapping the close
    // button clears the flag.
    if (salaryExample) SalaryExampleDialog { salaryExample = false }
}

@Composable
private fun SalaryExampleDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
        title = { Text("Contoh gaji bulanan") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DetailRow("Upah kerja dan tugas harian", "nilainya dicatat di jurnal")
                DetailRow("Gaji pokok bulanan", "dicatat saat dibayar")
                DetailRow("Bonus atau potongan", "dicatat saat dibayar")
                DetailRow("Rekap bulanan", "memakai total pembayaran periode itu")
                Text(
                    "Contoh untuk Juli: upah harian cek 25 sudah dibayar. " +
                        "Gaji pokok dibayar Agustus. Pengeluaran Juli tetap mencakup " +
                        "upah harian cek 25, bukan gaji pokok Agustus. " +
                        "Satu tugas dan satu pembayaran tidak dihitung ganda.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
private fun MonthlyResultCard(recap: MonthlyRecap) {
    val result = recap.result
    // Only a negative result counts as a loss; zero and positive results share the non-loss
    // colours.
    val loss = result.signum() < 0
    // A provisional recap changes the header to the temporary-result wording and allows the
    // cost-check hint below.
    val estimate = recap.isProvisional
    val color = if (loss) AppColors.pendingContent else AppColors.connected
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("monthly_result_card"),
        shape = AppRadius.hero,
        color = if (loss) AppColors.pending else AppColors.connectedContainer,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (estimate) "HASIL SEMENTARA" else "HASIL REKAP BULANAN",
                color = color,
                style = MaterialTheme.typography.labelMedium,
            )
            // The no-activity case is tested first, so a month with no activity shows no-data even
            // though its result would otherwise read as balanced; with activity, a result of 0
            // falls through to the balanced label.
            Text(
                when {
                    !recap.hasActivity -> "Belum ada data"
                    loss -> "Minus"
                    result.signum() > 0 -> "Plus"
                    else -> "Seimbang"
                },
                modifier = Modifier.testTag("recap_status"),
                color = color,
                style = MaterialTheme.typography.titleMedium,
            )
            // The amount is hidden behind a dash when there is no activity, matching the no-data
            // status above.
            Text(
                if (recap.hasActivity) rupiah(result) else "—",
                modifier = Modifier.testTag("recap_result"),
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text("Omzet − total pengeluaran", color = color, style = MaterialTheme.typography.bodyMedium)
            // The unpriced-sales warning takes priority: when both it and the provisional flag
            // apply, only the warning is shown.
            if (recap.unpricedSales > 0) {
                Text(
                    "${recap.unpricedSales} nota belum lengkap harga. " +
                        "Lengkapi agar hasil rekap dan harga rata-rata akurat.",
                    modifier = Modifier.testTag("recap_unpriced_warning"),
                    color = color,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (estimate) {
                Text("Periksa kelengkapan biaya pada keterangan perhitungan.", color = color, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RecapSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Every recap section shares this card shape and surface colour, with the title above whatever
    // content the caller supplies.
    Surface(modifier = Modifier.fillMaxWidth(), shape = AppRadius.card, color = AppColors.chartSurface) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

// Tagged row whose label and value are merged into one semantics node.
@Composable
private fun RecapDetail(label: String, value: String, tag: String) {
    // The test tag sits on the wrapping Column, not on DetailRow, so tests find the label and
    // value under one tag.
    Column(modifier = Modifier.testTag(tag).semantics(mergeDescendants = true) {}) {
        DetailRow(label, value)
    }
}

/**
 * The first and last notes are always present; the conditional ones sit between them in the order
 * feed, salary, legacy production, each added only for a count above zero, so a recap with 2
 * unlinked feed purchases and no other counts gives 3 notes.
 */
fun monthlyRecapNotes(recap: MonthlyRecap): List<String> = buildList {
    add("Hasil = omzet penjualan dikurangi seluruh pengeluaran yang dibayar bulan ini. Gaji dihitung dari pembayaran, bukan upah harian yang belum dibayar. Pembelian pakan dihitung sekali dari kas keluar.")
    // The count is written into the sentence, so the text always shows how many feed purchases
    // lack a linked cash-out entry.
    if (recap.unlinkedFeedPurchases > 0) {
        add("${recap.unlinkedFeedPurchases} pembelian pakan belum memiliki kas keluar terkait. Rekap kas hanya menjumlah jurnal kas; periksa catatan manual sebelum menambah pembayaran.")
    }
    if (recap.unlinkedSalaryPayments > 0) {
        add("${recap.unlinkedSalaryPayments} pembayaran upah belum memiliki kas keluar terkait dan belum otomatis ditambahkan ke rekap kas.")
    }
    // Legacy production days are counted separately, and their count appears in the note about
    // weights taken from the older daily production journal.
    if (recap.legacyProductionDays > 0) {
        add("${recap.legacyProductionDays} hari memakai berat dari Produksi Harian karena belum ada perolehan di Harian. Tanggal yang ada di kedua jurnal dihitung sekali dari Harian.")
    }
    add("Estimasi HPP = pengeluaran ÷ kg perolehan. Harga jual rata-rata = omzet ÷ kg terjual. Stok dan kategori seperti cicilan atau pengambilan owner dapat memengaruhi selisih ini; hasil bukan saldo kas atau laba bersih akuntansi.")
}
