package com.normeno.finance

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.hasAnyDescendant
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.Sale
import com.normeno.finance.ui.dateLabel
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The DAILY page through MainActivity as the owner, against the book server stand-in holding the
 * demo book: the day's harvest, its allocation to bakul customers, gacaran deliveries, a
 * customer's history and the invoices of its sales.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class DailyTest {
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /** The day the shell opens on: the demo book lies in August 2026, so today or its latest day. */
    private lateinit var day: LocalDate

    /** Taps [tag], scrolling the page's list to it first. */
    private fun tap(tag: String) {
        // A row that is off screen has no node yet, so the list is scrolled to it only when the
        // lookup finds nothing; a tag already present is tapped as is.
        if (compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithTag("daily_list").performScrollToNode(hasTestTag(tag))
        }
        session.tap(tag)
    }

    /** [tag]'s node holds [text] somewhere inside it. */
    private fun holds(tag: String, text: String) =
        compose.onNode(hasTestTag(tag) and hasAnyDescendant(hasText(text, substring = true))).assertExists()

    /** Lets [change] edit the server's book, then logs in as the owner and opens DAILY. */
    private fun openDaily(change: (FinanceBook) -> FinanceBook = { it }) {
        // day is derived from the changed book, the same one that is uploaded, so it agrees with
        // the date the shell opens on.
        session.seed { change(it).also { book -> day = FinanceCalculator.openingDate(book, LocalDate.now()) } }
        session.open("daily")
    }

    /** Opens the day's sheet and records a harvest of [wetan] and [kulon] bundles. */
    private fun harvest(wetan: String, kulon: String, cream: String = "") {
        session.tap("daily_edit")
        session.await(hasTestTag("allocation_sheet"))
        session.type("harvest_wetan", wetan)
        session.type("harvest_kulon", kulon)
        // An empty cream argument leaves that field as the sheet shows it, so only the two
        // required counts are typed.
        if (cream.isNotEmpty()) session.type("harvest_cream", cream)
    }

    /** Adds a share for [customer], found by [search] among known customers or added as new. */
    private fun share(index: Int, search: String, customer: String, bundles: String, price: String? = null) {
        session.type("allocation_search", search)
        // A known customer shows as a customer_<name> row after the search; otherwise add_customer
        // creates one, which is why a new customer's search text equals its name.
        if (compose.onAllNodes(hasTestTag("customer_$customer")).fetchSemanticsNodes().isNotEmpty()) tap("customer_$customer")
        else tap("add_customer")
        // index is the draft row's position in the order the shares were added, 0 for the first.
        session.type("draft_bundles_$index", bundles)
        price?.let { session.type("draft_price_$index", it) }
    }

    private fun saveSheet() {
        tap("allocation_save")
        // Waiting for the sheet to close is how a saved allocation is detected; a refused save
        // keeps the sheet open, as moreBundlesThanTheStockAreRefused checks.
        session.gone("allocation_sheet")
    }

    @Test
    fun recordsTheDaysHarvest() {
        openDaily()
        harvest("40", "50", "10")
        saveSheet()
        compose.onNodeWithTag("daily_harvest").assertTextContains("100 ikat")
        val saved = session.ownerBook().dailyHarvests.single { it.date == day }
        // The total is the sum of the three fields, 40 + 50 + 10 = 100, and each field is stored
        // as entered; toPlainString keeps the comparison free of exponent notation.
        assertEquals(listOf("100", "40", "50", "10"), listOf(saved.bundles, saved.wetanBundles, saved.kulonBundles, saved.creamBundles).map { it!!.toPlainString() })
    }

    @Test
    fun allocatesTheHarvestToTwoCustomersOnePaid() {
        openDaily()
        harvest("40", "50")
        share(0, "rah", "Rahmat", "60", "20000")
        tap("draft_pay_0_paid")
        // A customer the book doesn't know yet; the price follows later.
        share(1, "Pak Joko", "Pak Joko", "30")
        saveSheet()
        compose.onNodeWithTag("daily_allocated").assertTextContains("90 ikat")
        compose.onNodeWithTag("daily_sale_Rahmat").assertTextContains("Lunas", substring = true)
        // A sale with no price shows as waiting for a price and stays unpaid in the book.
        compose.onNodeWithTag("daily_sale_Pak Joko").assertTextContains("Menunggu harga", substring = true)
        val book = session.ownerBook()
        val sales = book.sales.filter { it.date == day }.associateBy { it.customer }
        assertEquals("Lunas", sales.getValue("Rahmat").status)
        assertEquals("Belum Lunas", sales.getValue("Pak Joko").status)
        // 60 bundles × 15 kg × 20.000, received as the sale's linked cash-in.
        val received = book.cashIn.single { it.id.startsWith("sale-payment:${sales.getValue("Rahmat").id}:") }
        // compareTo rather than equals, so a stored scale such as 18000000.00 still matches.
        assertEquals(0, BigDecimal("18000000").compareTo(received.amount))
    }

    @Test
    fun moreBundlesThanTheStockAreRefused() {
        openDaily()
        harvest("5", "5")
        // 500 bundles against a harvest of 5 + 5 = 10 exceeds the stock, the previous days'
        // leftover included.
        share(0, "rah", "Rahmat", "500", "20000")
        tap("allocation_save")
        session.await(hasTestTag("daily_error") and hasText("Pembagian melebihi stok tersedia, termasuk sisa hari sebelumnya."))
        compose.onNodeWithTag("allocation_sheet").assertExists()
        // A refused save writes nothing for the day: neither the sales nor the harvest entered in
        // the same sheet.
        assertTrue(session.ownerBook().let { book -> book.sales.none { it.date == day } && book.dailyHarvests.none { it.date == day } })
    }

    @Test
    fun gacaranIsDeliveredOnTheNextDay() {
        openDaily()
        harvest("20", "20")
        share(0, "rah", "Rahmat", "10", "20000")
        tap("draft_gacaran_on_0")
        session.type("draft_gacaran_0", "5")
        // The delivery date starts on the day after the order.
        holds("draft_gacaran_date_0", dateLabel(day.plusDays(1)))
        saveSheet()
        // The gacaran is not listed on its order day, only on the delivery day reached through the
        // next-day button.
        compose.onNodeWithText("Pengiriman gacaran hari ini").assertDoesNotExist()
        compose.onNodeWithContentDescription("Hari berikutnya").performClick()
        compose.onNodeWithTag("daily_list").performScrollToNode(hasTestTag("gacaran_Rahmat"))
        compose.onNodeWithText("Pengiriman gacaran hari ini").assertExists()
        compose.onNodeWithTag("gacaran_Rahmat").assertTextContains("5 ikat gacaran · dipesan ${dateLabel(day)}")
        // The book keeps the delivery date on the sale itself, one day after the order.
        assertEquals(day.plusDays(1), session.ownerBook().sales.single { it.date == day }.gacaranDeliveryDate)
    }

    /** Finds Rahmat and opens his history, scrolled up clear of the shell's add button. */
    private fun rahmatsHistory() {
        compose.onNodeWithTag("daily_list").performScrollToNode(hasTestTag("customer_search"))
        compose.onNodeWithTag("customer_search").performTextInput("rah")
        tap("customer_Rahmat")
        repeat(3) { compose.onNodeWithTag("daily_list").performTouchInput { swipeUp() } }
    }

    @Test
    fun customersHistoryOpensAnOrderOnItsDay() {
        openDaily()
        rahmatsHistory()
        holds("history_s1", "3 Agu 2026")
        compose.onNodeWithContentDescription("Edit pesanan").performClick()
        session.await(hasTestTag("allocation_sheet"))
        // Editing an order opens the sheet on the order's own date rather than on day, with its
        // saved bundles.
        compose.onNodeWithTag("choose_date").assertTextContains("3 Agu 2026", substring = true)
        holds("draft_0", "Rahmat")
        compose.onNodeWithTag("draft_bundles_0").assertTextContains("80")
    }

    @Test
    fun invoiceOfOneSaleIsSavedAsPngToThePickedFile() {
        openDaily()
        rahmatsHistory()
        tap("invoice_s1")
        session.await(hasTestTag("invoice_preview"))
        compose.onNodeWithTag("invoice_total").assertTextContains("Rp 22.800.000")
        session.tap("invoice_save_image")
        // The save dialog (CreateDocument) is answered with the file the user picks.
        var request: Intent? = null
        compose.waitUntil(30_000) {
            // peek leaves the request in place so that nextStartedActivityForResult below can take
            // and answer it; the poll waits until the export has started the save dialog.
            session.app!!.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.action)
        // The suggested name carries the date of s1, 20260803, then twelve hex digits.
        assertTrue(request!!.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("INV-20260803-[0-9A-F]{12}\\.png")))
        val picked = File.createTempFile("picked", ".png").apply { deleteOnExit() }
        session.app!!.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // Answering with RESULT_OK and the temp file's Uri plays the user's pick, so the PNG
            // is written to that file.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        session.await(hasTestTag("invoice_export_success") and hasText("Invoice PNG berhasil disimpan."))
        // The saved image is 1080 pixels wide.
        assertEquals(1080, BitmapFactory.decodeFile(picked.path).width)
    }

    @Test
    fun combinedInvoiceOfSeveralSalesIsShared() {
        // A second sale for Rahmat, on 5 August, gives the combined invoice the two orders that
        // the order count checks.
        openDaily { book ->
            book.copy(sales = book.sales + Sale("s9", LocalDate.of(2026, 8, 5), "Rahmat", BigDecimal("2"), BigDecimal("20000")))
        }
        rahmatsHistory()
        tap("combined_invoice")
        session.await(hasTestTag("invoice_preview"))
        compose.onNodeWithText("Invoice gabungan").assertExists()
        compose.onNodeWithTag("invoice_order_count").assertTextContains("2 nota · Bakul")
        session.tap("invoice_share")
        var chooser: Intent? = null
        compose.waitUntil(30_000) {
            // nextStartedActivity takes the intent off the queue; the poll waits until sharing has
            // started one.
            session.app!!.onActivity { chooser = shadowOf(it).nextStartedActivity }
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.normeno.finance.invoices", uri.authority)
        // The content Uri and its read grant let the app picked in the chooser open the image.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared file is the invoice's PNG in the cache folder the provider serves.
        session.app!!.onActivity { activity ->
            val file = File(activity.cacheDir, "invoices/${uri.lastPathSegment}")
            // The combined invoice's name starts with INV-G and the date of s9, the sale added in
            // this test.
            assertTrue(uri.lastPathSegment!!.startsWith("INV-G-20260805-"))
            assertEquals(1080, BitmapFactory.decodeStream(file.inputStream().buffered()).width)
        }
    }
}
