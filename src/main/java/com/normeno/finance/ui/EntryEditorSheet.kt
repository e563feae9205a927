/*
 * Provides a single bottom-sheet form for six kinds of book record: sales, cash in, cash out, feed
 * purchases, production and debts. The form's state is a map of text fields keyed by field name.
 * draftOf fills it from the record being edited or from defaults, and EntryFields shows each
 * kind's fields along with live totals. On save, entryBook parses the map into a domain record and
 * returns the whole changed book; deleteEntry returns the book without that record. Any refusal is
 * thrown as an exception whose message the sheet shows, while dates stay ISO strings in the map
 * and pass through the date picker as UTC milliseconds.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.Debt
import com.normeno.finance.domain.DebtDirection
import com.normeno.finance.domain.DebtStatus
import com.normeno.finance.domain.FeedCashLedger
import com.normeno.finance.domain.FeedPurchase
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.Production
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleCashLedger
import com.normeno.finance.domain.SourceData
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

// The file is not EntryEditor.kt: the Compose compiler names its lambda holder for that file
// ComposableSingletons$EntryEditorKt, the hand-written object in ComposableSingletons.kt.
private typealias Texts = `ComposableSingletons$EntryEditorKt`

/** The day the editor's previews open on. */
val previewDate: LocalDate = LocalDate.of(2026, 8, 4)

/**
 * These labels are stored as they are in the records; entryBook treats "Sebagian" and "Lunas"
 * differently from every other status.
 */
private val saleStatuses = listOf("Belum Lunas", "Lunas", "Sebagian")
private val cashStatuses = listOf("Lunas", "Belum Lunas")
/**
 * The draft holds the label, and debt() turns it back into the enum by searching for that label,
 * so the labels must stay distinct.
 */
private val debtDirections = mapOf(DebtDirection.PAYABLE to "Hutang", DebtDirection.RECEIVABLE to "Piutang", DebtDirection.UNKNOWN to "Belum jelas")
private val debtStatuses = mapOf(DebtStatus.OPEN to "Belum lunas", DebtStatus.PARTIAL to "Sebagian", DebtStatus.PAID to "Lunas", DebtStatus.UNKNOWN to "Belum jelas")

/**
 * The form for one record of [editing]'s kind: a new one when its id is null, else the record with
 * that id in [data]. Saving hands [onSubmit] the whole changed book, built through the domain's
 * rules (SaleCashLedger for sales and their payments, FeedCashLedger for feed purchases, the
 * models' own checks); a refused entry shows its reason and keeps the form open. [isLoading] holds
 * the form while a save is on its way; [error] is a message from outside the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryEditor(
    data: FinanceBook,
    editing: Editing,
    defaultDate: LocalDate,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (FinanceBook) -> Unit,
    error: String? = null,
) {
    // Rebuilt only when [editing] changes, so typed values survive recomposition. Because the map
    // is state, every edit recomposes the fields and previews.
    val draft = remember(editing) { mutableStateMapOf<String, String>().apply { putAll(draftOf(data, editing, defaultDate)) } }
    // Reset when [editing] changes, so a refusal from one record does not carry over to the next.
    var refusal by remember(editing) { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The record counts as existing when deleting it would change the book; a throw counts as not
    // existing. The && skips the check for a new record, whose id is null.
    val exists = editing.id != null && remember(data, editing) { runCatching { deleteEntry(data, editing) != data }.getOrDefault(false) }
    // Clears the previous refusal, then runs build. A result goes to onSubmit and a throw is
    // shown; a throw with no message falls back to a stock text. The sheet stays open either way.
    fun submit(build: () -> FinanceBook) {
        refusal = null
        runCatching(build).onSuccess(onSubmit).onFailure { refusal = it.message ?: "Catatan belum dapat disimpan." }
    }
    // Dismissing is ignored while a save is in progress.
    AppBottomSheet({ if (!isLoading) onDismiss() }, Modifier.testTag("entry_editor")) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding()
                .padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The content lambdas come from the ComposableSingletons object named in the
                // typealias above.
                AppIconButton({ if (!isLoading) onDismiss() }, Modifier.testTag("entry_close"), content = Texts.closeFormIcon)
                Text(
                    (if (editing.id == null) "Tambah " else "Edit ") + editing.kind.label.lowercase(Indonesian),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Saving does not close the sheet; closing is left to whoever receives onSubmit.
                AppButton({ submit { entryBook(data, editing, draft, defaultDate) } }, Modifier.testTag("entry_save"), enabled = !isLoading) {
                    Text("Simpan")
                }
            }
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            (refusal ?: error)?.let {
                Text(it, Modifier.testTag("entry_error"), color = MaterialTheme.colorScheme.error)
            }
            // A blank date shows "—". The picker writes its choice back into draft["date"].
            DateField("Tanggal", draft["date"].orEmpty(), dateText(draft["date"]), { picking = "date" }, Modifier.testTag("entry_date"))
            EntryFields(editing.kind, draft) { picking = it }
            ProvideTextStyle(MaterialTheme.typography.bodySmall) { Texts.numberHint() }
            // Delete is offered only for a record that is present in [data].
            if (exists) {
                TextButton({ confirmDelete = true }, Modifier.testTag("entry_delete"), enabled = !isLoading, content = Texts.deleteEntryText)
            }
        }
    }
    // picking holds the draft key of the date field being edited. The picker works in UTC
    // milliseconds, and converting both ways at UTC keeps the day: 2026-08-04 becomes UTC midnight
    // and reads back as 2026-08-04. A blank field starts the picker on defaultDate.
    picking?.let { key ->
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (draft[key]?.takeIf(String::isNotBlank)?.let(LocalDate::parse) ?: defaultDate)
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(
                    {
                        // With no selection, the draft is left as it was.
                        state.selectedDateMillis?.let { draft[key] = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
                        picking = null
                    },
                    Modifier.testTag("date_pick"),
                    content = Texts.pickDateText,
                )
            },
            dismissButton = {
                Row {
                    // Only the due date may stay open.
                    if (key == "dueDate") {
                        // An empty string is read as no date by date(), so the debt is saved
                        // without a due date.
                        TextButton({ draft[key] = ""; picking = null }, content = Texts.clearDueDateText)
                        TextButton({ picking = null }, content = Texts.cancelDueDateText)
                    } else {
                        TextButton({ picking = null }, content = Texts.cancelDateText)
                    }
                }
            },
        ) { DatePicker(state) }
    }
    // Deletion goes through submit, so a refused delete shows its reason just as a refused save
    // does.
    if (confirmDelete) {
        DeleteConfirmDialog(
            onDismiss = { confirmDelete = false },
            onConfirm = { confirmDelete = false; submit { deleteEntry(data, editing) } },
        )
    }
}

/** The kind's own fields below the date; [onPickDate] opens the picker for a further date field. */
@Composable
private fun EntryFields(kind: EntryKind, draft: MutableMap<String, String>, onPickDate: (String) -> Unit) {
    // Each field writes straight into the draft under its key and is tagged "entry_" plus that
    // key.
    @Composable
    fun input(key: String, label: String, numeric: Boolean = false) =
        InputField(label, "entry_$key", draft[key].orEmpty(), { draft[key] = it }, numeric)
    @Composable
    fun choice(key: String, label: String, options: List<String>) =
        ChoiceField(label, draft[key].orEmpty(), options, { draft[key] = it }, Modifier.testTag("entry_$key"))
    when (kind) {
        EntryKind.SALE -> {
            input("customer", "Pelanggan")
            choice("unit", "Satuan", listOf("IKAT", "KG"))
            input("bundles", "Jumlah ikat", true)
            // Weight is asked for only with the KG unit, which is the only case where entryBook
            // reads it.
            if (draft["unit"] == "KG") input("quantity", "Berat (kg)", true)
            input("pricePerKg", "Harga per kg", true)
            choice("eggType", "Jenis telur", listOf("REGULAR", "CREAM"))
            input("creamBundles", "Ikat cream", true)
            input("creamPricePerKg", "Harga cream per kg", true)
            input("gacaranBundles", "Ikat gacaran", true)
            DateField("Tanggal kirim gacaran", draft["gacaranDate"].orEmpty(), dateText(draft["gacaranDate"]), { onPickDate("gacaranDate") })
            choice("method", "Metode", SourceData.paymentMethods)
            choice("account", "Akun", SourceData.accounts)
            choice("status", "Status pembayaran", saleStatuses)
            // The amount already paid is asked for only with a partial status; entryBook reads it
            // only in that case.
            if (draft["status"] == "Sebagian") input("paidAmount", "Sudah dibayar", true)
            input("notes", "Catatan")
        }
        EntryKind.CASH_IN, EntryKind.CASH_OUT -> {
            choice("category", "Kategori", SourceData.cashCategories)
            input("description", "Keterangan")
            input("amount", "Nominal", true)
            choice("method", "Metode", SourceData.paymentMethods)
            choice("account", "Akun", SourceData.accounts)
            choice("status", "Status", cashStatuses)
        }
        EntryKind.FEED -> {
            input("name", "Nama pakan")
            input("quantity", "Jumlah", true)
            input("unit", "Satuan")
            input("unitPrice", "Harga per satuan", true)
            input("supplier", "Pemasok")
            choice("method", "Metode", SourceData.paymentMethods)
            choice("account", "Akun", SourceData.accounts)
            input("notes", "Catatan")
            // Shows the total as it is typed: quantity 50 at 8000 gives 400000. A blank or
            // unreadable operand makes the total null.
            val total = runCatching { number(draft, "quantity", "jumlah") * number(draft, "unitPrice", "harga") }.getOrNull()
            DetailRow("Total", rupiah(total))
        }
        EntryKind.PRODUCTION -> {
            input("coop", "Kandang")
            input("population", "Populasi", true)
            input("mortality", "Kematian", true)
            input("eggs", "Jumlah telur", true)
            input("weightKg", "Berat telur (kg)", true)
            input("feedKg", "Pakan (kg)", true)
            input("notes", "Catatan")
            // Builds a throwaway Production under the id "preview" to compute HDP; any field that
            // cannot be read, including a blank date, leaves the value null.
            val hdp = runCatching { FinanceCalculator.productionHdp(production(draft, "preview")) }.getOrNull()
            DetailRow("HDP", percent(hdp))
        }
        EntryKind.DEBT -> {
            input("party", "Pihak")
            choice("direction", "Jenis", debtDirections.values.toList())
            input("amount", "Nominal", true)
            input("paidAmount", "Sudah dibayar", true)
            choice("status", "Status", debtStatuses.values.toList())
            DateField("Jatuh tempo", draft["dueDate"].orEmpty(), dateText(draft["dueDate"]), { onPickDate("dueDate") }, Modifier.testTag("entry_dueDate"))
            choice("account", "Akun", SourceData.accounts)
            input("notes", "Catatan")
            // Shows the remaining balance of a throwaway Debt built from the draft; any field that
            // cannot be read leaves it null.
            val outstanding = runCatching { FinanceCalculator.debtOutstanding(debt(draft, "preview")) }.getOrNull()
            DetailRow("Sisa", rupiah(outstanding))
        }
    }
}

/**
 * Turns a blank or absent ISO date into "—"; a malformed date throws from LocalDate.parse.
 */
private fun dateText(iso: String?): String = iso?.takeIf(String::isNotBlank)?.let { dateLabel(LocalDate.parse(it)) } ?: "—"

/** A number as the form's fields hold it: "12,5", no grouping. */
private fun text(value: BigDecimal?): String = value?.stripTrailingZeros()?.toPlainString()?.replace('.', ',').orEmpty()

/** The form's texts for [editing]: the record's values, or a new record's on [defaultDate]. */
private fun draftOf(book: FinanceBook, editing: Editing, defaultDate: LocalDate): Map<String, String> {
    // A null id, or one the book does not contain, both lead to the defaults for a new record.
    val id = editing.id
    // A new record always starts on defaultDate, plus the defaults for its kind.
    fun new(vararg pairs: Pair<String, String>) = mapOf("date" to defaultDate.toString(), *pairs)
    return when (editing.kind) {
        EntryKind.SALE -> book.sales.firstOrNull { it.id == id }?.let {
            mapOf(
                "date" to it.date.toString(), "customer" to it.customer, "unit" to it.unit, "bundles" to text(it.bundles),
                "quantity" to text(it.quantity), "pricePerKg" to text(it.pricePerKg), "eggType" to it.eggType,
                "creamBundles" to text(it.creamBundles), "creamPricePerKg" to text(it.creamPricePerKg),
                "gacaranBundles" to text(it.gacaranBundles), "gacaranDate" to (it.gacaranDeliveryDate?.toString() ?: ""),
                "method" to it.method, "account" to it.account, "status" to it.status, "paidAmount" to text(it.paidAmount),
                "notes" to it.notes,
            )
        } ?: new("unit" to "IKAT", "eggType" to "REGULAR", "method" to "Cash", "status" to "Belum Lunas")
        // Cash in and cash out use the same fields; the kind only chooses which list is searched.
        EntryKind.CASH_IN, EntryKind.CASH_OUT -> (if (editing.kind == EntryKind.CASH_IN) book.cashIn else book.cashOut)
            .firstOrNull { it.id == id }?.let {
                mapOf(
                    "date" to it.date.toString(), "category" to it.category, "description" to it.description,
                    "amount" to text(it.amount), "method" to it.method, "account" to it.account, "status" to it.status,
                )
            } ?: new("method" to "Cash", "status" to "Lunas")
        EntryKind.FEED -> book.feedPurchases.firstOrNull { it.id == id }?.let {
            mapOf(
                "date" to it.date.toString(), "name" to it.name, "quantity" to text(it.quantity), "unit" to it.unit,
                "unitPrice" to text(it.unitPrice), "supplier" to it.supplier, "method" to it.method, "account" to it.account,
                "notes" to it.notes,
            )
        } ?: new("unit" to "kg", "method" to "Cash")
        EntryKind.PRODUCTION -> book.productions.firstOrNull { it.id == id }?.let {
            mapOf(
                "date" to it.date.toString(), "coop" to it.coop, "population" to it.population.toString(),
                "mortality" to it.mortality.toString(), "eggs" to it.eggs.toString(), "weightKg" to text(it.weightKg),
                "feedKg" to text(it.feedKg), "notes" to it.notes,
            )
        } ?: new("mortality" to "0")
        // Direction and status are stored as the form's labels, so the choice fields and debt()
        // can use them.
        EntryKind.DEBT -> book.debts.firstOrNull { it.id == id }?.let {
            mapOf(
                "date" to it.date.toString(), "party" to it.party, "direction" to debtDirections.getValue(it.direction),
                "amount" to text(it.amount), "paidAmount" to text(it.paidAmount), "status" to debtStatuses.getValue(it.status),
                "dueDate" to (it.dueDate?.toString() ?: ""), "account" to it.account, "notes" to it.notes,
            )
        } ?: new("direction" to debtDirections.getValue(DebtDirection.PAYABLE), "status" to debtStatuses.getValue(DebtStatus.OPEN))
    }
}

/** The number typed under [key]; blank or unreadable is refused in the words of [label]. */
private fun number(draft: Map<String, String>, key: String, label: String): BigDecimal =
    optional(draft, key, label) ?: throw IllegalArgumentException("Isi $label dengan angka yang valid.")

/**
 * A blank field is null, meaning "not given". Text that does not parse throws with the field's
 * label.
 */
private fun optional(draft: Map<String, String>, key: String, label: String): BigDecimal? {
    val raw = draft[key].orEmpty()
    if (raw.isBlank()) return null
    return parseNumber(raw) ?: throw IllegalArgumentException("Isi $label dengan angka yang valid.")
}

/**
 * Fractions, values outside the Int range and blanks all fail here with the "bilangan bulat"
 * message, so "12,5" is refused as a count.
 */
private fun whole(draft: Map<String, String>, key: String, label: String): Int =
    runCatching { number(draft, key, label).intValueExact() }.getOrElse { throw IllegalArgumentException("Isi $label dengan bilangan bulat.") }

/**
 * A blank or absent field gives null; a malformed ISO string throws from LocalDate.parse.
 */
private fun date(draft: Map<String, String>, key: String = "date"): LocalDate? = draft[key]?.takeIf(String::isNotBlank)?.let(LocalDate::parse)

/**
 * Expects the draft to contain a date; entryBook writes its fallback date in first. Feed defaults
 * to zero when left blank.
 */
private fun production(draft: Map<String, String>, id: String) = Production(
    id, date(draft)!!, draft["coop"].orEmpty().trim(), whole(draft, "population", "populasi"), whole(draft, "mortality", "kematian"),
    whole(draft, "eggs", "jumlah telur"), number(draft, "weightKg", "berat telur"),
    optional(draft, "feedKg", "pakan") ?: BigDecimal.ZERO, draft["notes"].orEmpty(),
)

/**
 * first throws when the direction or status label is not one of the map's labels. The paid amount
 * may be blank, and so may the due date.
 */
private fun debt(draft: Map<String, String>, id: String) = Debt(
    id, date(draft)!!, draft["party"].orEmpty().trim(),
    debtDirections.entries.first { it.value == draft["direction"] }.key,
    number(draft, "amount", "nominal"), optional(draft, "paidAmount", "pembayaran"),
    debtStatuses.entries.first { it.value == draft["status"] }.key, draft["notes"].orEmpty(),
    date(draft, "dueDate"), draft["account"].orEmpty(),
)

/**
 * [book] with the record of [draft] saved: added when [editing] has no id, else in place of the
 * record with that id. Throws IllegalArgumentException with the reason when the entry is refused.
 */
internal fun entryBook(book: FinanceBook, editing: Editing, draft: Map<String, String>, defaultDate: LocalDate): FinanceBook {
    // A new id is the kind's name in lowercase with hyphens, then a UUID; for example, CASH_IN
    // gives "cash-in:" followed by the UUID.
    val id = editing.id ?: "${editing.kind.name.lowercase().replace('_', '-')}:${UUID.randomUUID()}"
    // A blank date falls back to defaultDate.
    val date = date(draft) ?: defaultDate
    // Replaces the item with this id in place, keeping the list's order; if no item has the id,
    // the new one is appended.
    fun <T> List<T>.put(item: T, idOf: (T) -> String) =
        if (any { idOf(it) == id }) map { if (idOf(it) == id) item else it } else this + item
    return when (editing.kind) {
        EntryKind.SALE -> {
            val customer = draft["customer"].orEmpty().trim()
            // require throws IllegalArgumentException, whose message submit shows.
            require(customer.isNotEmpty()) { "Pelanggan wajib diisi." }
            val existing = book.sales.firstOrNull { it.id == id }
            // The gacaran delivery date is kept only when the gacaran bundles are more than zero.
            val gacaran = optional(draft, "gacaranBundles", "ikat gacaran") ?: BigDecimal.ZERO
            // The retail allocation and buyer type are not on the form, so an edited sale keeps
            // its existing values and a new sale gets null.
            val drafted = Sale(
                id, date, customer, number(draft, "bundles", "jumlah ikat"), number(draft, "pricePerKg", "harga per kg"),
                notes = draft["notes"].orEmpty(), method = draft["method"].orEmpty(), account = draft["account"].orEmpty().trim(),
                // A bundle sale's main part is its bundles less the extras.
                quantity = if (draft["unit"] == "KG") number(draft, "quantity", "berat") else null,
                unit = draft["unit"] ?: "IKAT",
                retailAllocationId = existing?.retailAllocationId,
                eggType = draft["eggType"] ?: "REGULAR",
                creamBundles = optional(draft, "creamBundles", "ikat cream") ?: BigDecimal.ZERO,
                gacaranBundles = gacaran,
                gacaranDeliveryDate = date(draft, "gacaranDate")?.takeIf { gacaran.signum() > 0 },
                creamPricePerKg = optional(draft, "creamPricePerKg", "harga cream"),
                buyerType = existing?.buyerType,
            )
            // A partial payment sets its status and paid amount directly; any other status lets
            // SaleCashLedger set the payment, with paid true only for "Lunas". For the cash date,
            // a sale dated 2026-08-01 and edited while 2026-08-04 is shown gets 2026-08-04.
            val sale = when (draft["status"]) {
                "Sebagian" -> drafted.copy(status = "Sebagian", paidAmount = number(draft, "paidAmount", "pembayaran"))
                else -> SaleCashLedger.withPaymentStatus(drafted, book.settings, draft["status"] == "Lunas")
            }
            // A payment made now on an earlier sale is cash of the day shown, not of the sale's day.
            SaleCashLedger.save(book, sale, if (existing == null) date else maxOf(date, defaultDate))
        }
        EntryKind.CASH_IN, EntryKind.CASH_OUT -> {
            // A cash entry is replaced or added directly, with no ledger involved.
            val entry = CashEntry(
                id, date, draft["category"].orEmpty().trim(), draft["description"].orEmpty().trim(),
                number(draft, "amount", "nominal"), draft["method"].orEmpty(), draft["account"].orEmpty().trim(), draft["status"].orEmpty(),
            )
            if (editing.kind == EntryKind.CASH_IN) book.copy(cashIn = book.cashIn.put(entry) { it.id })
            else book.copy(cashOut = book.cashOut.put(entry) { it.id })
        }
        // Feed goes through FeedCashLedger.save; a blank unit is saved as "kg".
        EntryKind.FEED -> FeedCashLedger.save(
            book,
            FeedPurchase(
                id, date, draft["name"].orEmpty().trim(), number(draft, "quantity", "jumlah pakan"), number(draft, "unitPrice", "harga pakan"),
                draft["notes"].orEmpty(), draft["supplier"].orEmpty().trim(), draft["unit"].orEmpty().trim().ifEmpty { "kg" },
                draft["method"].orEmpty(), draft["account"].orEmpty().trim(),
            ),
        )
        // The fallback date is written into the draft first, so production() always receives a
        // date.
        EntryKind.PRODUCTION -> book.copy(productions = book.productions.put(production(draft + ("date" to date.toString()), id)) { it.id })
        EntryKind.DEBT -> {
            // sourceStatus is not on the form, so an edit keeps the stored value and a new debt
            // gets an empty one.
            val sourceStatus = book.debts.firstOrNull { it.id == id }?.sourceStatus.orEmpty()
            book.copy(debts = book.debts.put(debt(draft + ("date" to date.toString()), id).copy(sourceStatus = sourceStatus)) { it.id })
        }
    }
}

/** [book] without the record of [editing], and for a sale or a feed purchase without its own cash rows. */
internal fun deleteEntry(book: FinanceBook, editing: Editing): FinanceBook {
    // requireNotNull throws for a new record. The editor shows Delete only after the exists check,
    // which skips records with no id.
    val id = requireNotNull(editing.id)
    return when (editing.kind) {
        // Sales and feed purchases are removed through their ledgers; the other kinds are simply
        // filtered out of their lists.
        EntryKind.SALE -> SaleCashLedger.delete(book, id)
        EntryKind.CASH_IN -> book.copy(cashIn = book.cashIn.filterNot { it.id == id })
        EntryKind.CASH_OUT -> book.copy(cashOut = book.cashOut.filterNot { it.id == id })
        EntryKind.FEED -> FeedCashLedger.delete(book, id)
        EntryKind.PRODUCTION -> book.copy(productions = book.productions.filterNot { it.id == id })
        EntryKind.DEBT -> book.copy(debts = book.debts.filterNot { it.id == id })
    }
}
