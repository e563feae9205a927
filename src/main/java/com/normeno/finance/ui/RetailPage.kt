/*
 * Shows and edits the retail allocations for a chosen date. The top card gives the free stock
 * through that date and opens AllocationSheet. Each allocation dated on that day gets a card with
 * what is left of it, its buyers (sales whose retailAllocationId matches) and a button for
 * RetailBuyerSheet, while earlier allocations sit in a collapsible history. Each sheet and the
 * delete dialog is driven by one state holding what it acts on, cleared to close it. Every change
 * builds a new book inside saveOrShow, so an exception thrown while building, including from
 * RetailInventory.validate, leaves the book unsaved.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.RetailAllocation
import com.normeno.finance.domain.RetailInventory
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleCashLedger
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * RETAIL: the free stock that can still be allocated on [date], the day's allocations with their
 * buyers (retail sales, each opened on the payments page by [onOpenSale]), new and deleted
 * allocations and the earlier allocations ("Riwayat jatah"), whose rest can still be sold.
 */
@Composable
fun RetailPage(
    book: FinanceBook,
    date: LocalDate,
    busy: Boolean,
    onSave: (FinanceBook) -> Unit,
    onOpenSale: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The allocation sheet opens when this is true; buyerFor and deleting hold the allocation that
    // their sheet or dialog acts on, and null closes them.
    var allocating by remember { mutableStateOf(false) }
    var buyerFor by remember { mutableStateOf<RetailAllocation?>(null) }
    var deleting by remember { mutableStateOf<RetailAllocation?>(null) }
    var history by remember { mutableStateOf(false) }
    // Only allocations dated exactly on the date count as the day's. Earlier ones go to the
    // history, and later ones are shown nowhere on this page.
    val today = book.retailAllocations.filter { it.date == date }
    val earlier = book.retailAllocations.filter { it.date < date }.sortedByDescending { it.date }
    LazyColumn(modifier.fillMaxSize().testTag("retail_list"), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    allocatableLabel(Modifier.weight(1f))
                    // Free stock across all egg types; the allocation sheet shows it for the
                    // chosen type only.
                    Text(
                        "${number(RetailInventory.freeStockThrough(book, date), 4)} ikat",
                        Modifier.testTag("retail_available"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                AppButton({ allocating = true }, Modifier.fillMaxWidth().testTag("retail_new"), enabled = !busy, content = newAllocationButtonContent)
            }
        }
        items(today, key = { it.id }) { allocation ->
            SurfaceCard(Modifier.testTag("retail_allocation_${allocation.id}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${allocation.eggLabel} · ${number(allocation.bundles, 4)} ikat", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    AppIconButton({ deleting = allocation }, Modifier.testTag("retail_delete_${allocation.id}"), enabled = !busy, content = deleteAllocationIcon)
                }
                // Remaining bundles of this allocation as computed by RetailInventory.remaining.
                DetailRow("Sisa", "${number(RetailInventory.remaining(book, allocation), 4)} ikat", Modifier.testTag("retail_remaining_${allocation.id}"))
                // Buyers are found by allocation id. A tap hands the sale id to onOpenSale rather
                // than opening a sheet here.
                book.sales.filter { it.retailAllocationId == allocation.id }.forEach { SaleLine(book, it, onOpenSale) }
                AppButton({ buyerFor = allocation }, Modifier.fillMaxWidth().testTag("retail_buyer_${allocation.id}"), enabled = !busy, content = addBuyerButtonContent)
            }
        }
        // Checks sales, not allocations: a buyer dated today on an earlier allocation also hides
        // the message.
        if (book.sales.none { it.retailAllocationId != null && it.date == date }) item(content = noRetailSalesRow)
        if (!history) {
            item { SectionTitle("Riwayat jatah", "Tampilkan", onAction = { history = true }) }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header is drawn inside a Box that takes the remaining width, leaving
                    // room for the close button.
                    Box(Modifier.weight(1f)) { historyHeader(this@item) }
                    AppIconButton({ history = false }, content = closeAllocationHistoryIcon)
                }
            }
            // Earlier allocations were sorted newest first above.
            items(earlier, key = { it.id }) { allocation ->
                val remaining = RetailInventory.remaining(book, allocation)
                Row(Modifier.testTag("retail_past_${allocation.id}"), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${dateLabel(allocation.date)} · ${allocation.eggLabel} · ${number(allocation.bundles, 4)} ikat, sisa ${number(remaining, 4)}",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A buyer can be added only while something is left; deletion is always
                    // offered.
                    if (remaining > BigDecimal.ZERO) {
                        AppIconButton({ buyerFor = allocation }, enabled = !busy, content = addBuyerIcon)
                    }
                    AppIconButton({ deleting = allocation }, enabled = !busy, content = deleteAllocationIcon)
                }
            }
        }
    }
    if (allocating) AllocationSheet(book, date, busy, onSave) { allocating = false }
    // The buyer's sale is dated on the page date, even for an allocation from an earlier day.
    buyerFor?.let { allocation -> RetailBuyerSheet(book, allocation, date, busy, onSave) { buyerFor = null } }
    deleting?.let { allocation ->
        AppDialog(
            { deleting = null },
            confirmButton = {
                TextButton({
                    // Cleared before the save, so the dialog closes whether or not the save is
                    // refused. The empty error handler means a refused delete shows no message.
                    deleting = null
                    // The allocation's buyers go with it, each with its payments in cash in.
                    saveOrShow(onSave, {}) {
                        // Each linked sale is deleted through SaleCashLedger in turn, each step
                        // working on the book the previous step returned. The allocation is then
                        // removed from the result, not from the original book.
                        val next = book.sales.filter { it.retailAllocationId == allocation.id }
                            .fold(book) { changed, sale -> SaleCashLedger.delete(changed, sale.id) }
                        next.copy(retailAllocations = next.retailAllocations - allocation)
                    }
                }, Modifier.testTag("retail_delete_confirm"), content = deleteAllocationButtonContent)
            },
            dismissButton = { TextButton({ deleting = null }, content = allocationCancelText) },
            title = { Text("${allocation.eggLabel} · ${number(allocation.bundles, 4)} ikat") },
            text = { Text("Alokasi dan pembelinya dihapus.") },
        )
    }
}

/** A sale in a list: customer, amount and payment status; a tap opens it on the payments page. */
@Composable
internal fun SaleLine(book: FinanceBook, sale: Sale, onOpen: (String) -> Unit) {
    // The test tag is sale_ followed by the sale id; a tap passes only that id.
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(sale.id) }.testTag("sale_${sale.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${sale.customer} · ${rupiah(FinanceCalculator.saleTotal(sale, book.settings))}",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        StatusBadge(saleStatus(sale, book))
    }
}

/** "Lunas", "Sebagian" or "Belum Lunas" from what the sale has been paid. */
internal fun saleStatus(sale: Sale, book: FinanceBook): String {
    // Worked cases: paid 0 gives "Belum Lunas"; paid 50.000 with 20.000 outstanding gives
    // "Sebagian"; paid 70.000 with nothing outstanding gives "Lunas". A paid sum at or below zero
    // always gives "Belum Lunas".
    val paid = FinanceCalculator.salePaid(sale, book.settings)
    return when {
        paid.signum() > 0 && FinanceCalculator.saleOutstanding(sale, book.settings).signum() == 0 -> "Lunas"
        paid.signum() > 0 -> "Sebagian"
        else -> "Belum Lunas"
    }
}

/**
 * Adds one allocation on the page date for the chosen egg type, showing that type's free stock
 * while the bundles are typed.
 */
@Composable
private fun AllocationSheet(book: FinanceBook, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    var bundles by remember { mutableStateOf("") }
    // Holds the egg type code; labels maps each code to the text shown in the segments.
    var eggType by remember { mutableStateOf("REGULAR") }
    var error by remember { mutableStateOf<String?>(null) }
    val labels = mapOf("REGULAR" to "Telur biasa", "CREAM" to "Telur cream")
    FormSheet(
        "Alokasi baru ${dateLabel(date)}", "retail", error, busy, onClose,
        onSave = {
            val saved = saveOrShow(onSave, { error = it }) {
                // Blank or unreadable bundles become zero here instead of raising an error.
                val allocation = RetailAllocation(UUID.randomUUID().toString(), date, parseNumber(bundles) ?: BigDecimal.ZERO, eggType)
                // validate receives the new book, the date and the book before the change; any
                // exception it throws reaches saveOrShow and becomes the sheet's error.
                book.copy(retailAllocations = book.retailAllocations + allocation).also { RetailInventory.validate(it, date, book) }
            }
            if (saved) onClose()
        },
        cancel = allocationCancelText,
        save = allocationSaveText,
    ) {
        // A tapped label is mapped back to its code by searching the values, which only works
        // while the two labels differ.
        AppSegments(labels.values.toList(), labels.getValue(eggType), { label -> eggType = labels.entries.first { it.value == label }.key }, { "retail_type_$it" })
        // Free stock for the selected egg type only, so it changes when the segment changes.
        DetailRow("Bisa dialokasikan", "${number(RetailInventory.freeStockThrough(book, date, eggType), 4)} ikat")
        InputField("Jumlah ikat", "retail_bundles", bundles, { bundles = it }, decimal = true)
    }
}

/** A buyer of [allocation] on [date]: a retail sale of the allocation's eggs, with its payment status. */
@Composable
private fun RetailBuyerSheet(book: FinanceBook, allocation: RetailAllocation, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    var customer by remember { mutableStateOf("") }
    var bundles by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    // A new buyer starts as not paid.
    var status by remember { mutableStateOf("Belum Lunas") }
    var error by remember { mutableStateOf<String?>(null) }
    FormSheet(
        "Tambah pembeli · ${allocation.eggLabel}", "buyer", error, busy, onClose,
        onSave = {
            val saved = saveOrShow(onSave, { error = it }) {
                // A blank name becomes "Eceran", and blank or unreadable numbers become zero. The
                // sale takes the allocation's id and egg type, so it counts against that
                // allocation.
                val sale = Sale(
                    UUID.randomUUID().toString(), date, customer.trim().ifEmpty { "Eceran" },
                    parseNumber(bundles) ?: BigDecimal.ZERO, parseNumber(price) ?: BigDecimal.ZERO,
                    retailAllocationId = allocation.id, eggType = allocation.eggType,
                )
                // The payment status is applied before saving, then the result is checked against
                // the book before the change.
                SaleCashLedger.save(book, SaleCashLedger.withPaymentStatus(sale, book.settings, status == "Lunas"), date)
                    .also { RetailInventory.validate(it, date, book) }
            }
            if (saved) onClose()
        },
        cancel = buyerCancelText,
        save = buyerSaveText,
    ) {
        // Shows what is left before this buyer is added.
        DetailRow("Sisa jatah", "${number(RetailInventory.remaining(book, allocation), 4)} ikat")
        InputField("Nama pembeli", "buyer_name", customer, { customer = it })
        InputField("Jumlah ikat", "buyer_bundles", bundles, { bundles = it }, decimal = true)
        InputField("Harga per kg", "buyer_price", price, { price = it }, decimal = true)
        PaymentStatusChoice(status, { status = it }, "buyer_status")
    }
}
