/*
 * Drives the entry editor through semantics actions and checks each save against the book fetched
 * from the server as the owner. The helpers chain into one cycle. `add` opens the editor from the
 * add menu and types fields; `save` taps save, and `landed` waits for the editor to close and
 * asserts the server's revision moved on. `open` reaches an existing record through the overview's
 * list of all records. `addEditDelete` runs add, save, open, edit, save, check, open, delete and
 * confirm in that order, and finds the new record's id by set difference. Every test logs in, or
 * seeds the server and then logs in, before any helper touches the UI.
 */
package com.normeno.finance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.data.RemoteSnapshot
import com.normeno.finance.domain.DebtDirection
import com.normeno.finance.domain.FeedCashLedger
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The entry editor and NormenoApp's record routing through MainActivity, against the book server
 * stand-in holding the demo book: each record kind added, edited and deleted as the owner does it,
 * each save checked on the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class EntryEditorTest {
    /**
     * The same StandIn goes to the session rule, which starts it, and to the owner login below, so
     * the test's own reads hit the server the app writes to.
     */
    private val standIn = StandIn()

    @get:Rule
    val session = PageSession(standIn)
    private val compose = session.compose

    /**
     * Each key gets the "entry_" prefix, so "customer" fills the field tagged "entry_customer".
     * `mapOf` keeps insertion order, so fields are typed in the order written.
     */
    private fun type(fields: Map<String, String>) = fields.forEach { (key, value) -> session.type("entry_$key", value) }

    private fun choose(key: String, option: String) {
        // Matches any node inside the tagged field. It is used once to find the field's clickable
        // part, and once negated so the picked option is not the field's own text of the same
        // value.
        val field = hasAnyAncestor(hasTestTag("entry_$key"))
        // Scrolls the field into view first, since the editor can hold more fields than one screen
        // shows.
        compose.onNodeWithTag("entry_$key").performScrollTo()
        compose.onNode(field and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The option must be clickable, sit inside a popup and lie outside the field, which leaves
        // only the open menu's entry.
        compose.onNode(hasText(option) and hasClickAction() and !field and hasAnyAncestor(isPopup())).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Lazy, so the login runs on the first `server()` call during a test, after the rule has
     * started the server; a plain initializer would run at construction, before the rule applies.
     */
    private val connection by lazy { AccountClient().login(standIn.url, "pemilik", "pemilik123").connection }

    /**
     * Fetches anew on every call; nothing is cached between snapshots.
     */
    private fun server(): RemoteSnapshot = RemoteBookClient().fetch(connection)

    private fun logIn() = session.enterShell()

    /**
     * Taps the add menu, then the entry for the kind, and waits for the editor before typing into
     * it.
     */
    private fun add(kind: String, fields: Map<String, String>) {
        session.tap("add_entry")
        session.tap("add_$kind")
        session.await(hasTestTag("entry_editor"))
        type(fields)
    }

    /** Opens a record from the report's list of all records. */
    private fun open(kind: String, id: String) {
        session.go("overview")
        // The all-records button may lie below the fold of the report list, so it is scrolled to
        // before the tap.
        compose.onNodeWithTag("report_list").performScrollToNode(hasTestTag("open_all_records"))
        session.tap("open_all_records")
        compose.onNodeWithTag("all_records").performScrollToNode(hasTestTag("record_$kind:$id"))
        // A tag such as "record_SALE:s1" can also appear outside the list, so the click is limited
        // to the node under "all_records".
        compose.onNode(hasTestTag("record_$kind:$id") and hasAnyAncestor(hasTestTag("all_records"))).performSemanticsAction(SemanticsActions.OnClick)
        session.await(hasTestTag("entry_editor"))
    }

    /** Saves the open editor and waits for the server's answer; the server then holds a new revision. */
    private fun save(before: RemoteSnapshot): FinanceBook {
        session.tap("entry_save")
        return landed(before)
    }

    /** Waits for the editor to close on the saved book, which the server holds under a new revision. */
    private fun landed(before: RemoteSnapshot): FinanceBook {
        // If the app refused the save, the editor would stay open and this wait would time out
        // instead of returning.
        session.gone("entry_editor")
        val after = server()
        // A changed revision is the proof that a write reached the server.
        assertNotEquals(before.revision, after.revision)
        return after.book!!
    }

    /** Adds a record of [kind], edits it and deletes it, each save checked on the server by [check]. */
    private fun addEditDelete(
        kind: String,
        fields: Map<String, String>,
        ids: (FinanceBook) -> Set<String>,
        edit: () -> Unit,
        check: (added: FinanceBook, edited: FinanceBook, id: String) -> Unit,
    ) {
        // Taken before adding, so the later set difference sees exactly the records this add
        // created.
        val start = server()
        add(kind, fields)
        val added = save(start)
        // `single()` fails if the save created no record or more than one.
        val id = (ids(added) - ids(start.book!!)).single()
        open(kind, id)
        edit()
        // The snapshot is fetched right before this save, so `landed` compares against the state
        // after the add.
        val edited = save(server())
        check(added, edited, id)
        // Saving closed the editor, so the record is opened again before it can be deleted.
        open(kind, id)
        val before = server()
        compose.onNodeWithTag("entry_delete").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The delete button asks for confirmation; "Hapus" is the dialog's confirming button.
        compose.onNodeWithText("Hapus").performSemanticsAction(SemanticsActions.OnClick)
        // `before` is read ahead of the delete, so the revision check covers the delete alone.
        val deleted = landed(before)
        assertTrue(id !in ids(deleted))
    }

    @Test
    fun salesAndFeedPurchasesAreSavedWithTheirCashRows() {
        logIn()
        addEditDelete(
            "SALE", mapOf("customer" to "Budi", "bundles" to "10", "pricePerKg" to "20000"),
            { book -> book.sales.map { it.id }.toSet() },
            { choose("status", "Lunas") },
        ) { added, edited, id ->
            assertEquals(BigDecimal.ZERO, added.sales.single { it.id == id }.paidAmount?.stripTrailingZeros())
            // Lunas pays 10 bundles of 15 kg at 20.000 through a cash-in row of the sale.
            val paid = edited.cashIn.single { it.id.startsWith("sale-payment:$id:") }
            // 10 × 15 × 20.000 = 3.000.000. `stripTrailingZeros` can give 3E+6, and `setScale(0)`
            // turns it back into 3000000 with scale 0; `BigDecimal.equals` compares scale, so both
            // steps are needed.
            assertEquals(BigDecimal("3000000"), paid.amount.stripTrailingZeros().setScale(0))
        }
        // No cash-in row with the sale-payment prefix is left, so the sale's payment row went with
        // the deleted sale.
        assertTrue(server().book!!.cashIn.none { it.id.startsWith("sale-payment:") })
        // 100 × 8.000 gives a cash-out row of 800.000 under "feed-purchase:<id>". Editing the
        // quantity to 150 makes it 150 × 8.000 = 1.200.000.
        addEditDelete(
            "FEED", mapOf("name" to "Konsentrat", "quantity" to "100", "unitPrice" to "8000"),
            { book -> book.feedPurchases.map { it.id }.toSet() },
            { type(mapOf("quantity" to "150")) },
        ) { added, edited, id ->
            assertEquals(BigDecimal("800000"), added.cashOut.single { it.id == "feed-purchase:$id" }.amount.stripTrailingZeros().setScale(0))
            assertEquals(BigDecimal("1200000"), edited.cashOut.single { it.id == "feed-purchase:$id" }.amount.stripTrailingZeros().setScale(0))
        }
        // Deleting the purchase also removed its cash-out row.
        assertTrue(server().book!!.cashOut.none { it.id.startsWith("feed-purchase:") })
    }

    @Test
    fun cashInAndCashOutAreAddedEditedAndDeleted() {
        logIn()
        addEditDelete(
            "CASH_IN", mapOf("description" to "Jual karung", "amount" to "50000"),
            { book -> book.cashIn.map { it.id }.toSet() },
            { type(mapOf("amount" to "60000")) },
        ) { _, edited, id -> assertEquals(BigDecimal("60000"), edited.cashIn.single { it.id == id }.amount.stripTrailingZeros().setScale(0)) }
        addEditDelete(
            "CASH_OUT", mapOf("description" to "Vitamin", "amount" to "75000"),
            { book -> book.cashOut.map { it.id }.toSet() },
            { choose("category", "Obat"); choose("account", "BCA Operasional"); type(mapOf("description" to "Vitamin ayam")) },
        ) { _, edited, id ->
            val entry = edited.cashOut.single { it.id == id }
            assertEquals(listOf("Obat", "BCA Operasional", "Vitamin ayam"), listOf(entry.category, entry.account, entry.description))
        }
    }

    @Test
    fun productionAndDebtAreAddedEditedAndDeleted() {
        logIn()
        // The check reads eggs only; 900 on add becomes 950 after the edit.
        addEditDelete(
            "PRODUCTION", mapOf("coop" to "AA", "population" to "1000", "eggs" to "900", "weightKg" to "55"),
            { book -> book.productions.map { it.id }.toSet() },
            { type(mapOf("eggs" to "950")) },
        ) { added, edited, id ->
            assertEquals(900, added.productions.single { it.id == id }.eggs)
            assertEquals(950, edited.productions.single { it.id == id }.eggs)
        }
        // Without a choice the debt saves as PAYABLE; choosing "Piutang" saves it as RECEIVABLE.
        addEditDelete(
            "DEBT", mapOf("party" to "Toko Sinar", "amount" to "300000"),
            { book -> book.debts.map { it.id }.toSet() },
            { choose("direction", "Piutang") },
        ) { added, edited, id ->
            assertEquals(DebtDirection.PAYABLE, added.debts.single { it.id == id }.direction)
            assertEquals(DebtDirection.RECEIVABLE, edited.debts.single { it.id == id }.direction)
        }
    }

    @Test
    fun refusedEntriesStayOpenWithTheReasonAndSaveNothing() {
        logIn()
        val start = server()
        // The customer is left out, so the first save must be refused with the customer message.
        add("SALE", mapOf("bundles" to "10", "pricePerKg" to "20000"))
        session.tap("entry_save")
        compose.onNodeWithTag("entry_error").assertTextContains("Pelanggan wajib diisi.")
        // A paid sale whose payment was kept as plain cash cannot lose it through the sale.
        session.tap("entry_close")
        session.gone("entry_editor")
        // s1 is a sale already in the book on the server.
        open("SALE", "s1")
        choose("status", "Belum Lunas")
        session.tap("entry_save")
        compose.onNodeWithTag("entry_error").assertTextContains("Pembayaran lama dicatat terpisah di Kas masuk.", substring = true)
        // A word instead of digits for bundles gives the number message in place of the earlier
        // one.
        type(mapOf("bundles" to "dua"))
        session.tap("entry_save")
        compose.onNodeWithTag("entry_error").assertTextContains("Isi jumlah ikat dengan angka yang valid.")
        // An unchanged revision shows that none of the three refused saves wrote anything.
        assertEquals(start.revision, server().revision)
    }

    @Test
    fun saveAfterAnotherClientsChangeGivesTheConflictAndAReload() {
        logIn()
        // The seed runs after login, so the revision the app loaded is stale and its next save
        // must be refused.
        session.seed { it.copy(settings = it.settings.copy(farmName = "Peternakan Lain")) }
        add("CASH_IN", mapOf("description" to "Jual karung", "amount" to "50000"))
        session.tap("entry_save")
        // The refused save leads to the reload button, not to a closed editor.
        session.await(hasTestTag("database_retry") and hasText("Muat ulang database"))
        session.tap("database_retry")
        // Reloading brings in the farm name the seed wrote.
        session.await(hasTestTag("farm_name") and hasText("Peternakan Lain"))
        // The cash-in typed before the reload never reached the server.
        assertTrue(server().book!!.cashIn.none { it.description == "Jual karung" })
    }

    @Test
    fun cashOutOfAFeedPurchaseOpensThePurchase() {
        // Gives purchase f1 its cash-out row before login, so the app loads the book with that
        // row.
        session.seed { FeedCashLedger.save(it, it.feedPurchases.single { purchase -> purchase.id == "f1" }) }
        logIn()
        // The cash-out row's id is "feed-purchase:f1", and opening it shows the purchase's own
        // editor, not a cash-out form.
        open("CASH_OUT", "feed-purchase:f1")
        compose.onNodeWithTag("entry_name").assertTextContains("Jagung giling")
        compose.onNodeWithText("Edit pembelian pakan").assertExists()
    }

    @Test
    fun summarySwitchesBetweenDayAndReport() {
        logIn()
        // The summary starts on the day view, which has no monthly recap button.
        compose.onNodeWithTag("open_monthly_recap").assertDoesNotExist()
        session.tap("summary_report")
        session.await(hasTestTag("open_monthly_recap"))
        session.tap("summary_day")
        session.gone("open_monthly_recap")
    }
}
