/*
 * Shows one day of the business as a single lazy list: a harvest card with figures from
 * FinanceCalculator, the day's bakul sales, gacaran deliveries ordered earlier for this day, and a
 * customer search that switches to that customer's sale history. All changes go through
 * AllocationSheet. It turns text drafts into a new FinanceBook by deleting and saving sales
 * through SaleCashLedger, checks the result with RetailInventory.validate and hands it to onSave,
 * so the page never changes the book itself. Sheet, dialog and invoice state lives in
 * DailyOperationsPage, and the rows only raise callbacks. After a save the sheet stays open until
 * a new book arrives or saving turns false.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.DailyHarvest
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.RetailInventory
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleCashLedger
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.theme.AppShape
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/** The day the DAILY previews show. */
internal val DailyPreviewDate: LocalDate = LocalDate.of(2026, 8, 4)

/** The book the DAILY previews show. */
internal val DailyPreviewBook: FinanceBook get() = SourceData.book()

/** The page's fixed fragments (icons, texts, the empty card). */
private val Fragments = `ComposableSingletons$DailyOperationsKt`

/**
 * The DAILY page ("Harian"): the day's harvest and its allocation to bakul customers as sales, the
 * gacaran deliveries that fall on the day, and a customer's history with the invoices of its sales.
 * [onSave] receives the changed book; [onDateChange] moves to the day of an order opened from a
 * customer's history; [onOpenSale] shows a sale on the payments page.
 */
@Composable
fun DailyOperationsPage(
    book: FinanceBook,
    date: LocalDate,
    saving: Boolean,
    onSave: (FinanceBook) -> Unit,
    onDateChange: (LocalDate) -> Unit,
    onOpenSale: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only sales dated on this day and on the Bakul channel form the allocation list; sales of
    // other channels on the same date are not shown in this section.
    val daySales = book.sales.filter { it.date == date && it.channelLabel == "Bakul" }
    // Gacaran ordered on an earlier day and delivered on this one.
    val deliveries = book.sales.filter { it.gacaranDeliveryDate == date && it.date != date && it.gacaranBundles.signum() > 0 }
    var editorOpen by rememberSaveable { mutableStateOf(false) }
    // Only the id is kept. The dialog below looks the sale up in the current book on each
    // recomposition, so a sale that disappears from the book also closes its dialog.
    var shownSaleId by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds Sale objects, so it uses plain remember rather than rememberSaveable and is lost when
    // the activity is recreated; null means no invoice is open.
    var invoiceSales by remember { mutableStateOf<List<Sale>?>(null) }
    // Null means no customer is chosen, which puts the history section in search mode.
    var historyCustomer by rememberSaveable { mutableStateOf<String?>(null) }
    var search by rememberSaveable { mutableStateOf("") }
    // Recomputed from the book on every recomposition and matched by customerKey, so 'Ani ' and
    // 'ani' share one history, sorted newest date first.
    val history = historyCustomer?.let { name ->
        book.sales.filter { it.channelLabel == "Bakul" && customerKey(it.customer) == customerKey(name) }.sortedByDescending { it.date }
    }

    LazyColumn(
        modifier.fillMaxSize().testTag("daily_list"),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card's edit action is one of two ways to open AllocationSheet; history rows are the
        // other.
        item { HarvestCard(book, date) { editorOpen = true } }
        item { SectionTitle("Pembagian") }
        if (daySales.isEmpty()) {
            item(content = Fragments.noAllocationsCard)
        } else {
            // Keys are sale ids. History rows prefix theirs because a sale of this day can also
            // appear in the history, and LazyColumn needs unique keys across the whole list.
            items(daySales, key = { it.id }) { sale ->
                SaleRow(book, sale, { shownSaleId = sale.id }) { invoiceSales = listOf(sale) }
            }
        }
        // The header and rows appear only when at least one earlier order has its gacaran delivery
        // on this date.
        if (deliveries.isNotEmpty()) {
            item(content = Fragments.gacaranDeliveriesHeader)
            items(deliveries, key = { "gacaran:${it.id}" }) { sale ->
                SurfaceCard(Modifier.testTag("gacaran_${sale.customer}").semantics(mergeDescendants = true) {}) {
                    Text(sale.customer, style = MaterialTheme.typography.titleSmall)
                    FeedCaption("${number(sale.gacaranBundles, 4)} ikat gacaran · dipesan ${dateLabel(sale.date)}")
                }
            }
        }
        item { SectionTitle("Riwayat pelanggan") }
        // With no customer chosen, the section shows the search field and at most eight matches;
        // choosing one sets historyCustomer and clears the search text.
        if (history == null) {
            item {
                SearchField(search, { search = it }, "customer_search", Fragments.historySearchPlaceholder, Fragments.historySearchIcon, Fragments.historySearchClearIcon)
            }
            items(matchingCustomers(book, search), key = { "customer:$it" }) { name ->
                CustomerChoice(name) { historyCustomer = name; search = "" }
            }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // historyCustomer is a delegated state property and cannot be smart-cast
                    // inside this branch, so orEmpty only satisfies the String type.
                    Text(historyCustomer.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    AppIconButton({ historyCustomer = null }, content = Fragments.closeCustomerHistoryIcon)
                }
            }
            // Edit calls onDateChange with the sale's date before it opens the sheet. The sheet
            // edits the page's date and remembers its drafts per date, so it shows the sale's day
            // once the page receives that date.
            items(history, key = { "history:${it.id}" }) { sale ->
                HistoryRow(
                    book, sale,
                    onEdit = { onDateChange(sale.date); editorOpen = true },
                    onInvoice = { invoiceSales = listOf(sale) },
                    onOpenSale = { onOpenSale(sale.id) },
                )
            }
            // A combined invoice is offered only for two or more sales and covers the whole
            // history, newest first.
            if (history.size > 1) {
                item {
                    OutlinedButton(
                        { invoiceSales = history },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("combined_invoice"),
                        shape = AppShape.field,
                    ) { Text("Invoice gabungan (${history.size} nota)") }
                }
            }
        }
    }

    // The sheet always edits the page's current date; its close actions and a landed save clear
    // editorOpen through onDismiss.
    if (editorOpen) AllocationSheet(book, date, saving, onSave) { editorOpen = false }
    // The dialog's edit button swaps it for the allocation sheet. Day rows are the only rows that
    // set shownSaleId, so that sheet is for the sale's own date.
    book.sales.firstOrNull { it.id == shownSaleId }?.let { sale ->
        AppDialog(
            onDismiss = { shownSaleId = null },
            confirmButton = {
                TextButton({ shownSaleId = null; editorOpen = true }, content = Fragments.editEntryText)
            },
            dismissButton = { TextButton({ shownSaleId = null }, content = Fragments.closeText) },
            title = { Text(sale.customer) },
            text = { SaleDetails(book, sale) },
        )
    }
    // A single sale and a list go to two InvoiceSheet overloads; the list form is used only by the
    // combined invoice.
    invoiceSales?.let { sales ->
        if (sales.size == 1) InvoiceSheet(book, sales.single()) { invoiceSales = null }
        else InvoiceSheet(book, sales) { invoiceSales = null }
    }
}

/**
 * The day's harvest with what is allocated and what remains, by FinanceCalculator's daily rules;
 * [onEdit] opens the day's harvest and allocation.
 */
@Composable
private fun HarvestCard(book: FinanceBook, date: LocalDate, onEdit: () -> Unit) {
    // Several harvest records can share a date, so every local figure below adds them up.
    val harvests = book.dailyHarvests.filter { it.date == date }
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Perolehan ${dateLabel(date)}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The shell's add button holds the bottom corner, so the day's editor opens from here.
            AppIconButton(onEdit, Modifier.testTag("daily_edit"), content = Fragments.editHarvestIcon)
        }
        // Harvest, allocated and remaining come from FinanceCalculator rather than from the local
        // sums, so the card follows the calculator's rules.
        DetailRow("Perolehan", "${number(FinanceCalculator.dailyHarvestBundles(book, date), 4)} ikat", Modifier.testTag("daily_harvest").semantics(mergeDescendants = true) {})
        // The Wetan · Kulon row appears only when some record has a Wetan figure, and a missing
        // part counts as zero in its sum.
        if (harvests.any { it.wetanBundles != null }) {
            val wetan = harvests.fold(BigDecimal.ZERO) { total, it -> total + (it.wetanBundles ?: BigDecimal.ZERO) }
            val kulon = harvests.fold(BigDecimal.ZERO) { total, it -> total + (it.kulonBundles ?: BigDecimal.ZERO) }
            DetailRow("Wetan · Kulon", "${number(wetan, 4)} · ${number(kulon, 4)} ikat")
        }
        val cream = harvests.fold(BigDecimal.ZERO) { total, it -> total + it.creamBundles }
        // The cream row is hidden when the day's cream adds up to zero.
        if (cream.signum() > 0) DetailRow("Cream", "${number(cream, 4)} ikat")
        DetailRow("Dibagikan", "${number(FinanceCalculator.dailyAllocatedBundles(book, date), 4)} ikat", Modifier.testTag("daily_allocated").semantics(mergeDescendants = true) {})
        DetailRow("Sisa", "${number(FinanceCalculator.dailyRemainingBundles(book, date), 4)} ikat", Modifier.testTag("daily_remaining").semantics(mergeDescendants = true) {})
    }
}

@Composable
private fun SaleRow(book: FinanceBook, sale: Sale, onOpen: () -> Unit, onInvoice: () -> Unit) {
    // Tapping the card opens the detail dialog, while the invoice icon opens the invoice instead.
    SurfaceCard(Modifier.testTag("daily_sale_${sale.customer}").clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(sale.customer, style = MaterialTheme.typography.titleSmall)
                FeedCaption("${number(sale.bundles, 4)} ikat · ${saleTotalLabel(book, sale)}")
            }
            // A blank status is shown as Belum Lunas, the same status saleOf gives to a new sale.
            StatusBadge(sale.status.ifBlank { "Belum Lunas" })
            AppIconButton(onInvoice, Modifier.testTag("invoice_${sale.id}"), content = Fragments.invoiceIcon)
        }
    }
}

@Composable
private fun HistoryRow(book: FinanceBook, sale: Sale, onEdit: () -> Unit, onInvoice: () -> Unit, onOpenSale: () -> Unit) {
    SurfaceCard(Modifier.testTag("history_${sale.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(dateLabel(sale.date), style = MaterialTheme.typography.titleSmall)
                FeedCaption("${number(sale.bundles, 4)} ikat · ${saleTotalLabel(book, sale)}")
            }
            AppIconButton(onEdit, content = Fragments.editOrderIcon)
            AppIconButton(onInvoice, Modifier.testTag("invoice_${sale.id}"), content = Fragments.invoiceIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(sale.status.ifBlank { "Belum Lunas" })
            Box(Modifier.weight(1f))
            // Passes the sale id up so the payments page can open this sale.
            TextButton(onOpenSale) { Text("Buka di Tagihan") }
        }
    }
}

@Composable
private fun SaleDetails(book: FinanceBook, sale: Sale) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DetailRow("Tanggal", dateLabel(sale.date))
        DetailRow("Jumlah", "${number(sale.bundles, 4)} ikat")
        DetailRow("Harga", "${rupiah(sale.pricePerKg)}/kg")
        // Cream shows its own price per kg when one is set and falls back to the main price
        // otherwise.
        if (sale.creamBundles.signum() > 0) DetailRow("Cream", "${number(sale.creamBundles, 4)} ikat · ${rupiah(sale.creamPricePerKg ?: sale.pricePerKg)}/kg")
        if (sale.gacaranBundles.signum() > 0) {
            // A gacaran with no delivery date is labelled with the order date.
            DetailRow("Gacaran", "${number(sale.gacaranBundles, 4)} ikat · dikirim ${dateLabel(sale.gacaranDeliveryDate ?: sale.date)}")
        }
        DetailRow("Total", saleTotalLabel(book, sale))
        // The paid amount comes from FinanceCalculator.salePaid with the book's settings, not from
        // the status text.
        DetailRow("Sudah dibayar", rupiah(FinanceCalculator.salePaid(sale, book.settings)))
        DetailRow("Status", sale.status.ifBlank { "Belum Lunas" })
    }
}

@Composable
private fun CustomerChoice(name: String, onClick: () -> Unit) {
    Text(
        name,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 4.dp).testTag("customer_$name"),
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun SearchField(
    value: String,
    onValue: (String) -> Unit,
    tag: String,
    label: @Composable () -> Unit,
    leading: @Composable () -> Unit,
    clear: @Composable () -> Unit,
) {
    // The clear icon appears only while there is text and clears through the same onValue
    // callback, so the caller's state stays the only holder of the text.
    OutlinedTextField(
        value,
        onValue,
        Modifier.fillMaxWidth().testTag(tag),
        label = label,
        leadingIcon = leading,
        trailingIcon = if (value.isEmpty()) null else ({ AppIconButton({ onValue("") }, content = clear) }),
        singleLine = true,
        shape = AppShape.field,
    )
}

/**
 * The day's harvest (Wetan, Kulon, cream) and its allocation to bakul customers. Saving replaces
 * the day's harvest and its editable sales (bundles of regular eggs, priced per kg); the sheet
 * closes once the saved book arrives, and stays open with the reason when a rule refuses it.
 */
@Composable
private fun AllocationSheet(book: FinanceBook, date: LocalDate, saving: Boolean, onSave: (FinanceBook) -> Unit, onDismiss: () -> Unit) {
    val harvests = book.dailyHarvests.filter { it.date == date }
    // Only bakul sales of regular eggs counted in IKAT become drafts; a save neither deletes nor
    // rewrites the day's other sales.
    val editable = book.sales.filter { it.date == date && it.channelLabel == "Bakul" && it.unit == "IKAT" && it.eggType == "REGULAR" }
    // The starting texts add up all of the day's records. A record without a Wetan figure adds its
    // regularBundles to Wetan; for example, wetan 3 plus a record with no wetan and regular 5
    // opens as "8". With no records, all three fields start empty.
    val startWetan = harvests.takeIf { it.isNotEmpty() }?.let { list -> draftText(list.fold(BigDecimal.ZERO) { t, h -> t + (h.wetanBundles ?: h.regularBundles) }) }.orEmpty()
    val startKulon = harvests.takeIf { it.isNotEmpty() }?.let { list -> draftText(list.fold(BigDecimal.ZERO) { t, h -> t + (h.kulonBundles ?: BigDecimal.ZERO) }) }.orEmpty()
    val startCream = harvests.takeIf { it.isNotEmpty() }?.let { list -> draftText(list.fold(BigDecimal.ZERO) { t, h -> t + h.creamBundles }) }.orEmpty()
    var wetan by rememberSaveable(date) { mutableStateOf(startWetan) }
    var kulon by rememberSaveable(date) { mutableStateOf(startKulon) }
    var cream by rememberSaveable(date) { mutableStateOf(startCream) }
    // Each draft is paired with the id of the sale it edits, or null for a customer added in this
    // sheet; saleOf builds on that sale or creates a new one. The list is remembered per date but
    // is not saveable.
    val drafts = remember(date) { mutableStateListOf<Pair<String?, AllocationDraft>>().apply { addAll(editable.map { it.id to draftOf(it) }) } }
    var search by rememberSaveable(date) { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True from a handed-off save until its book arrives or saving turns false; while it is true
    // the sheet cannot be dismissed or saved again.
    var awaiting by remember { mutableStateOf(false) }
    // The index of the draft whose gacaran date is being picked; null means no picker is shown.
    var pickingGacaran by remember { mutableStateOf<Int?>(null) }
    // The book that arrives after a save is that save landing; a save that ends without one was
    // refused (the app shows why) and the drafts stay.
    LaunchedEffect(book) { if (awaiting) onDismiss() }
    // When saving ends without a new book, awaiting is cleared so the buttons work again and the
    // kept drafts can be saved again. The effect keyed on book also runs on first composition, but
    // awaiting is false then.
    LaunchedEffect(saving) { if (!saving) awaiting = false }

    // Builds the next book inside runCatching, so any exception from bundlesOf, SaleCashLedger or
    // RetailInventory.validate becomes the visible error and nothing is handed to onSave.
    fun save() {
        error = null
        runCatching {
            // Compares the texts with the starting drafts, so the harvest is rewritten only after
            // an edit; changing "8" to "8,0" counts as a change.
            val harvestChanged = wetan != startWetan || kulon != startKulon || cream != startCream
            var next = book
            if (harvestChanged) {
                val w = bundlesOf(wetan, "Wetan")
                val k = bundlesOf(kulon, "Kulon")
                val c = bundlesOf(cream, "cream")
                val total = w + k + c
                // All of the day's records merge into one that keeps the first record's id and
                // notes, or uses harvest-<date> when there were none; its total is w + k + c, for
                // example 3 + 4 + 1 = 8.
                val harvest = DailyHarvest(harvests.firstOrNull()?.id ?: "harvest-$date", date, total, harvests.firstOrNull()?.notes.orEmpty(), w, k, c)
                // A total of zero removes the day's harvest instead of storing an empty record.
                next = next.copy(dailyHarvests = next.dailyHarvests.filterNot { it.date == date } + listOfNotNull(harvest.takeIf { total.signum() > 0 }))
            }
            // Sales whose drafts were removed are deleted first, then every remaining draft is
            // saved, including drafts that were not touched.
            editable.filter { sale -> drafts.none { it.first == sale.id } }.forEach { next = SaleCashLedger.delete(next, it.id) }
            drafts.forEach { (id, draft) ->
                val existing = editable.firstOrNull { it.id == id }
                // existing is null for drafts added in this sheet, and saleOf then creates a sale
                // with a new id.
                next = SaleCashLedger.save(next, saleOf(book, existing, draft, date), date)
            }
            // validate receives both the new book and the book before the edit for this date; if
            // it throws, its message is shown.
            RetailInventory.validate(next, date, book)
            next
        }.onSuccess { next ->
            if (next == book) onDismiss() else { awaiting = true; onSave(next) }
        }.onFailure { error = it.message ?: "Pembagian belum dapat disimpan." }
    }

    // Dismissal by swipe or by tapping outside is ignored while a save is awaited, like the
    // disabled close and cancel buttons.
    AppBottomSheet(onDismiss = { if (!awaiting) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding()
                .padding(horizontal = 20.dp, vertical = 8.dp).testTag("allocation_sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Perolehan dan pembagian", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                AppIconButton(onDismiss, enabled = !awaiting, content = Fragments.closeAllocationSheetIcon)
            }
            FeedCaption(dateLabel(date))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InputField("Wetan (ikat)", "harvest_wetan", wetan, { wetan = it }, true, Modifier.weight(1f))
                InputField("Kulon (ikat)", "harvest_kulon", kulon, { kulon = it }, true, Modifier.weight(1f))
            }
            InputField("Cream (ikat)", "harvest_cream", cream, { cream = it }, true)
            // The running total counts text that does not parse as zero, while save rejects it;
            // "3", "abc" and "2" show a total of 5, but saving fails on Kulon.
            val harvestTotal = listOf(wetan, kulon, cream).fold(BigDecimal.ZERO) { t, it -> t + (parseNumber(it) ?: BigDecimal.ZERO) }
            // Each draft reports its own total(); the caption compares the sum with the harvest
            // typed above.
            val allocated = drafts.fold(BigDecimal.ZERO) { t, it -> t + it.second.total() }
            FeedCaption("Dibagikan ${number(allocated, 4)} dari ${number(harvestTotal, 4)} ikat", Modifier.testTag("allocation_total"))

            SectionTitle("Pembagian")
            if (drafts.isEmpty()) FeedCaption("Belum ada pembagian")
            // The callbacks capture the index, so an edit replaces the pair at that position and
            // keeps its sale id, and a removal shifts later drafts down by one.
            drafts.forEachIndexed { index, (id, draft) ->
                DraftCard(
                    draft, index, date,
                    onChange = { drafts[index] = id to it },
                    onRemove = { drafts.removeAt(index) },
                    onPickDate = { pickingGacaran = index },
                )
            }
            SearchField(search, { search = it }, "allocation_search", Fragments.allocationSearchPlaceholder, Fragments.allocationSearchIcon, Fragments.allocationSearchClearIcon)
            // Suggestions leave out customers who already have a draft, compared by customerKey;
            // choosing one adds a new draft with no sale id.
            matchingCustomers(book, search).filter { name -> drafts.none { customerKey(it.second.customer) == customerKey(name) } }.forEach { name ->
                CustomerChoice(name) { drafts += null to AllocationDraft(customer = name); search = "" }
            }
            // Adds the trimmed search text as a new customer's draft; the button is enabled only
            // when the search holds text that is not blank.
            OutlinedButton(
                { drafts += null to AllocationDraft(customer = search.trim()); search = "" },
                Modifier.fillMaxWidth().testTag("add_customer"),
                enabled = search.isNotBlank(),
                shape = AppShape.field,
                content = Fragments.addCustomerButtonContent,
            )
            error?.let { Text(it, Modifier.testTag("daily_error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onDismiss, Modifier.weight(1f).heightIn(min = 48.dp), enabled = !awaiting, shape = AppShape.field, content = Fragments.allocationCancelText)
                // Disabled both while the app reports saving and while this sheet awaits its own
                // result.
                AppButton(::save, Modifier.weight(1f).heightIn(min = 48.dp).testTag("allocation_save"), enabled = !saving && !awaiting, content = Fragments.allocationSaveText)
            }
        }
    }
    // getOrNull shows no picker if the draft at the stored index has been removed.
    pickingGacaran?.let { index ->
        drafts.getOrNull(index)?.let { (id, draft) ->
            val initial = runCatching { LocalDate.parse(draft.gacaranDate) }.getOrDefault(date.plusDays(1))
            GacaranDatePicker(initial, { pickingGacaran = null }) { picked ->
                drafts[index] = id to draft.copy(gacaranDate = picked.toString())
                pickingGacaran = null
            }
        }
    }
}

/** One customer's share: bundles, price, cream, gacaran with its delivery date, and payment. */
@Composable
private fun DraftCard(draft: AllocationDraft, index: Int, date: LocalDate, onChange: (AllocationDraft) -> Unit, onRemove: () -> Unit, onPickDate: () -> Unit) {
    SurfaceCard(Modifier.testTag("draft_$index")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(draft.customer, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            AppIconButton(onRemove, content = Fragments.removeAllocationIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InputField("Ikat", "draft_bundles_$index", draft.bundles, { onChange(draft.copy(bundles = it)) }, true, Modifier.weight(1f))
            InputField("Harga/kg", "draft_price_$index", draft.price, { onChange(draft.copy(price = it)) }, true, Modifier.weight(1f))
        }
        CheckRow("Cream", "draft_cream_on_$index", draft.creamEnabled) { onChange(draft.copy(creamEnabled = it)) }
        if (draft.creamEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InputField("Cream (ikat)", "draft_cream_$index", draft.cream, { onChange(draft.copy(cream = it)) }, true, Modifier.weight(1f))
                InputField("Harga cream/kg", "draft_cream_price_$index", draft.creamPrice, { onChange(draft.copy(creamPrice = it)) }, true, Modifier.weight(1f))
            }
        }
        // Gacaran leaves on a later day, the next one unless another is picked.
        CheckRow("Gacaran", "draft_gacaran_on_$index", draft.gacaranEnabled) {
            // Toggling keeps a date already set and otherwise fills in date.plusDays(1), the day
            // after the sale.
            onChange(draft.copy(gacaranEnabled = it, gacaranDate = draft.gacaranDate.ifEmpty { date.plusDays(1).toString() }))
        }
        if (draft.gacaranEnabled) {
            InputField("Gacaran (ikat)", "draft_gacaran_$index", draft.gacaran, { onChange(draft.copy(gacaran = it)) }, true)
            // A date that does not parse leaves the shown label empty instead of failing.
            val delivery = runCatching { LocalDate.parse(draft.gacaranDate) }.getOrNull()
            DateField("Tanggal kirim gacaran", draft.gacaranDate, delivery?.let(::dateLabel).orEmpty(), onPickDate, Modifier.testTag("draft_gacaran_date_$index"))
        }
        // The two-way choice is kept as the boolean paid, which is true only for "Lunas".
        PaymentStatusChoice(if (draft.paid) "Lunas" else "Belum Lunas", { onChange(draft.copy(paid = it == "Lunas")) }, "draft_pay_$index")
    }
}

@Composable
private fun CheckRow(label: String, tag: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the click and the Checkbox gets a null handler, so each tap toggles
    // the value once.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GacaranDatePicker(initial: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    // The picker works in UTC milliseconds, read back in UTC as DailyDateNavigator does.
    val picker = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                { picker.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) } ?: onDismiss() },
                content = ComposableSingletonsComponents.pilihText,
            )
        },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsComponents.batalText) },
    ) { DatePicker(picker) }
}

/** Bakul customers whose name holds [search]; none for a blank search. */
private fun matchingCustomers(book: FinanceBook, search: String): List<String> {
    // A blank search returns no names, so no suggestions show until the user types.
    if (search.isBlank()) return emptyList()
    // Names are trimmed and deduplicated by customerKey, keeping the first spelling in the book's
    // order, then matched without regard to case, sorted and limited to eight.
    return book.sales.filter { it.channelLabel == "Bakul" }.map { it.customer.trim() }
        .distinctBy(::customerKey)
        .filter { it.contains(search.trim(), ignoreCase = true) }
        .sorted()
        .take(8)
}

/** Customers match after trimming and ignoring case, as SaleInvoices.combine compares them. */
private fun customerKey(name: String) = name.trim().lowercase()

/**
 * A sale with unpriced items shows "Menunggu harga" in place of a total.
 */
private fun saleTotalLabel(book: FinanceBook, sale: Sale): String =
    if (FinanceCalculator.saleHasUnpricedItems(sale, book.settings)) "Menunggu harga" else rupiah(FinanceCalculator.saleTotal(sale, book.settings))

/** A number as the raw comma-decimal draft the fields hold. */
private fun draftText(value: BigDecimal): String = value.stripTrailingZeros().toPlainString().replace('.', ',')

/** A blank field is zero; anything else must parse. */
private fun bundlesOf(text: String, label: String): BigDecimal =
    if (text.isBlank()) BigDecimal.ZERO else parseNumber(text) ?: throw IllegalArgumentException("Isi $label dengan angka yang valid.")

/**
 * The main field reads mainQuantity, while saleOf writes bundles as main + cream + gacaran, for
 * example 10 + 2 + 0 = 12. The cream price starts at "0" when none is stored, and paid ignores
 * case when it compares the status with "Lunas".
 */
private fun draftOf(sale: Sale) = AllocationDraft(
    customer = sale.customer,
    bundles = draftText(sale.mainQuantity),
    price = draftText(sale.pricePerKg),
    creamEnabled = sale.creamBundles.signum() > 0,
    cream = draftText(sale.creamBundles),
    gacaranEnabled = sale.gacaranBundles.signum() > 0,
    gacaran = draftText(sale.gacaranBundles),
    gacaranDate = sale.gacaranDeliveryDate?.toString().orEmpty(),
    creamPrice = sale.creamPricePerKg?.let(::draftText) ?: "0",
    paid = sale.status.equals("Lunas", ignoreCase = true),
)

/**
 * The sale of a share. A new share is paid in full or not at all; an existing sale that stays
 * unpaid keeps the payment recorded on the payments page.
 */
private fun saleOf(book: FinanceBook, existing: Sale?, draft: AllocationDraft, date: LocalDate): Sale {
    // Each label names the customer, so a parse error says which draft holds the bad value.
    val main = bundlesOf(draft.bundles, "jumlah ikat ${draft.customer}")
    val cream = if (draft.creamEnabled) bundlesOf(draft.cream, "cream ${draft.customer}") else BigDecimal.ZERO
    val gacaran = if (draft.gacaranEnabled) bundlesOf(draft.gacaran, "gacaran ${draft.customer}") else BigDecimal.ZERO
    // A delivery date that does not parse becomes null instead of an error.
    val delivery = if (draft.gacaranEnabled) runCatching { LocalDate.parse(draft.gacaranDate) }.getOrNull() else null
    // A new sale gets a random UUID, the sheet's date and Belum Lunas; copy then writes the
    // draft's values and clears quantity to null.
    val sale = (existing ?: Sale(UUID.randomUUID().toString(), date, draft.customer, BigDecimal.ZERO, BigDecimal.ZERO, status = "Belum Lunas")).copy(
        customer = draft.customer.trim(),
        bundles = main + cream + gacaran,
        pricePerKg = bundlesOf(draft.price, "harga ${draft.customer}"),
        quantity = null,
        creamBundles = cream,
        gacaranBundles = gacaran,
        gacaranDeliveryDate = delivery,
        creamPricePerKg = if (draft.creamEnabled) bundlesOf(draft.creamPrice, "harga cream ${draft.customer}") else null,
    )
    // A sale marked paid is set fully paid. An existing sale that was not Lunas is returned as
    // built, so its recorded payments stay. Any other sale, new and unpaid or once Lunas and now
    // unticked, is set unpaid.
    return when {
        draft.paid -> SaleCashLedger.withPaymentStatus(sale, book.settings, true)
        existing != null && !existing.status.equals("Lunas", ignoreCase = true) -> sale
        else -> SaleCashLedger.withPaymentStatus(sale, book.settings, false)
    }
}
