/*
 * Turns a FinanceBook into a flat list of RecordItem rows and draws them. records maps sales, cash
 * in and cash out, feed purchases, productions and debts to rows with a title, subtitle, formatted
 * value and optional status, then sorts all rows by date, newest first. RecordRow draws one row
 * with an icon picked from its kind; the overload taking onEdit turns a click into an Editing of
 * the row's kind and id. AllRecordsList remembers the full list, linked cash rows included, for
 * each book and shows it in a keyed lazy column.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.EggAlt
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.DebtDirection
import com.normeno.finance.domain.DebtStatus
import com.normeno.finance.domain.EmployeeCashLedger
import com.normeno.finance.domain.FeedCashLedger
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.SaleCashLedger
import com.normeno.finance.domain.isCoopPerformance

/**
 * The book's entries as list rows, newest first. Cash rows that the sale, feed and wage ledgers
 * write for their own entries are listed only with [includeLinked]; coop performance rows belong
 * to the analysis page and are never listed.
 */
fun records(book: FinanceBook, includeLinked: Boolean): List<RecordItem> {
    // Read once, so every sale row is priced with the same settings.
    val settings = book.settings
    // A cash entry counts as linked when any of the three ledgers recognises its id; only the id
    // is checked, never the amount, date or category.
    fun linked(cash: CashEntry) =
        SaleCashLedger.linkedSaleId(cash.id) != null || FeedCashLedger.linkedPurchaseId(cash.id) != null ||
            EmployeeCashLedger.linkedPaymentId(cash.id) != null
    // A blank description falls back to the category. The subtitle joins category and method
    // without blank parts, e.g. "Pakan" and "" give "Pakan". A blank status becomes null, so no
    // badge is drawn.
    fun cash(kind: EntryKind, entry: CashEntry) = RecordItem(
        kind, entry.id, entry.date, entry.description.ifBlank { entry.category },
        listOf(entry.category, entry.method).filter(String::isNotBlank).joinToString(" · "),
        rupiah(entry.amount), entry.status.ifBlank { null },
    )
    // Rows are added kind by kind and then sorted by date. The sort is stable, so rows that share
    // a date keep this order: sales, cash in, cash out, feed, production, debts.
    return buildList {
        book.sales.forEach {
            // The value is the sale's total under the book settings; the subtitle shows the
            // channel and the bundles.
            add(RecordItem(
                EntryKind.SALE, it.id, it.date, it.customer,
                "${it.channelLabel} · ${number(it.bundles, 2)} ikat",
                rupiah(FinanceCalculator.saleTotal(it, settings)), it.status.ifBlank { null },
            ))
        }
        // With includeLinked false, cash entries written by the sale, feed or wage ledgers are
        // dropped, so they appear only through the record that made them.
        book.cashIn.filter { includeLinked || !linked(it) }.forEach { add(cash(EntryKind.CASH_IN, it)) }
        book.cashOut.filter { includeLinked || !linked(it) }.forEach { add(cash(EntryKind.CASH_OUT, it)) }
        // Feed rows never carry a status; a blank supplier is left out of the subtitle.
        book.feedPurchases.forEach {
            add(RecordItem(
                EntryKind.FEED, it.id, it.date, it.name,
                listOf("${number(it.quantity, 2)} ${it.unit}", it.supplier).filter(String::isNotBlank).joinToString(" · "),
                rupiah(FinanceCalculator.feedTotal(it)),
            ))
        }
        // Coop performance rows are excluded whatever includeLinked says.
        book.productions.filterNot { it.isCoopPerformance() }.forEach {
            add(RecordItem(
                EntryKind.PRODUCTION, it.id, it.date, "Produksi ${it.coop}",
                "${number(it.eggs.toBigDecimal())} butir · populasi ${number(it.population.toBigDecimal())}",
                "${number(it.weightKg, 2)} kg",
            ))
        }
        book.debts.forEach {
            add(RecordItem(
                EntryKind.DEBT, it.id, it.date, it.party,
                when (it.direction) {
                    DebtDirection.RECEIVABLE -> "Piutang"
                    DebtDirection.PAYABLE -> "Hutang"
                    DebtDirection.UNKNOWN -> "Hutang/piutang"
                },
                rupiah(it.amount),
                when (it.status) {
                    DebtStatus.PAID -> "Lunas"
                    DebtStatus.PARTIAL -> "Sebagian"
                    DebtStatus.OPEN -> "Belum lunas"
                    // An unknown debt status gives no badge.
                    DebtStatus.UNKNOWN -> null
                },
            ))
        }
    }.sortedByDescending { it.date }
}

/** One record: kind icon, title, subtitle with the date, the value and its status. */
@Composable
fun RecordRow(item: RecordItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The test tag record_KIND:id matches the list key below.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).testTag("record_${item.kind}:${item.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One icon for each of the six EntryKind values.
        IconTile(
            when (item.kind) {
                EntryKind.SALE -> Icons.Rounded.ShoppingBag
                EntryKind.CASH_IN -> Icons.Rounded.SouthWest
                EntryKind.CASH_OUT -> Icons.Rounded.NorthEast
                EntryKind.FEED -> Icons.Rounded.Grass
                EntryKind.PRODUCTION -> Icons.Rounded.EggAlt
                EntryKind.DEBT -> Icons.Rounded.AccountBalance
            },
        )
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins subtitle and date, dropping a blank subtitle, so a row without one shows just
            // the date.
            Text(
                listOf(item.subtitle, dateLabel(item.date)).filter(String::isNotBlank).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            item.status?.let { StatusBadge(it) }
        }
    }
}

/** A [RecordRow] that opens its record for editing. */
@Composable
fun RecordRow(item: RecordItem, onEdit: (Editing) -> Unit, modifier: Modifier = Modifier) {
    // Passes the row's own kind and id, which is all an edit needs to find the entry.
    RecordRow(item, onClick = { onEdit(Editing(item.kind, item.id)) }, modifier = modifier)
}

/** Every record of the book, newest first, each in its own card; "Semua" on the report opens it. */
@Composable
internal fun AllRecordsList(book: FinanceBook, onClose: () -> Unit, onEdit: (Editing) -> Unit, modifier: Modifier = Modifier) {
    // Recomputed only when a different book instance arrives. Linked cash rows are included here,
    // unlike the filtered call.
    val rows = remember(book) { records(book, true) }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIconButton(onClose, Modifier.testTag("close_all_records")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Tutup daftar catatan")
            }
            Text("Semua catatan", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Text("${rows.size} catatan", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Drawn above the lazy column, which is then empty.
        if (rows.isEmpty()) EmptyState("Belum ada catatan", "Catatan usaha akan tampil di sini.")
        LazyColumn(
            Modifier.fillMaxWidth().testTag("all_records"),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The same key as the report's rows: kind and id together are unique.
            val key: (RecordItem) -> Any = { "${it.kind}:${it.id}" }
            // Items are addressed by index. The key and content type are looked up from rows, so
            // rows and its size must come from the same remembered list.
            items(
                rows.size,
                RecordsItemsKeyLookup(key, rows),
                RecordsItemsContentTypeLookup(RecordsItemsContentTypeDefault, rows),
            ) { index ->
                SurfaceCard(Modifier.fillMaxWidth().animateItem()) {
                    with(RecordRowContent(rows[index], onEdit)) { Content() }
                }
            }
        }
    }
}
