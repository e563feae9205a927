/*
 * Checks the overview reports, the list of all records and the monthly recap on the demo book of
 * August 2026. `openReport` seeds a single corn use on 4 August, plus any further change, and
 * opens the overview. `chooseAugust4` then moves the period cards and the week steps onto that
 * date. Most tests start with these two calls in that order. The PNG test answers the app's save
 * dialog through Robolectric's activity and content resolver shadows, then reads the written
 * file's header.
 */
package com.normeno.finance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.FeedConsumption
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FeedUnit
import com.normeno.finance.domain.FinanceBook
import java.io.File
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The reports (OVERVIEW), the list of all records and the monthly recap through MainActivity,
 * against the book server stand-in holding the demo book of August 2026.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class ReportsTest {
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /** Logs in as the owner and opens the report; the feed chart needs one feed use on the server. */
    private fun openReport(cornPricePerKg: String = "5200", change: (FinanceBook) -> FinanceBook = { it }) {
        // 100 kg at the default 5.200 gives the 520.000 feed total; at 9.580 it gives 958.000.
        val corn = FeedConsumption("fc1", AUGUST_4, FeedIngredient.CORN, BigDecimal("100"), FeedUnit.KG, BigDecimal(cornPricePerKg))
        // The consumption is set first and `change` is applied to the result, so a change can also
        // replace other lists, such as `cashOut`.
        session.seed { change(it.copy(feeding = it.feeding.copy(consumptions = listOf(corn)))) }
        session.open("overview")
        session.await(hasTestTag("report_choose_date"))
    }

    /** Picks 2026, then August on the month cards, then 4 August on the week cards. */
    private fun chooseAugust4() {
        session.tap("period_year")
        compose.onNodeWithTag("report_period_cards").performScrollToNode(hasTestTag("report_year_2026"))
        session.tap("report_year_2026")
        session.tap("period_month")
        compose.onNodeWithTag("report_period_cards").performScrollToNode(hasTestTag("report_month_8"))
        session.tap("report_month_8")
        session.tap("period_week")
        // The day of the month is kept from the opening date: step weeks until 4 August shows.
        while (compose.onAllNodes(hasTestTag("calendar_day_$AUGUST_4")).fetchSemanticsNodes().isEmpty()) {
            session.tap(if (LocalDate.now().dayOfMonth > 9) "report_previous" else "report_next")
        }
        session.tap("calendar_day_$AUGUST_4")
    }

    @Test
    fun weekMonthAndYearReportsOfAChosenDate() {
        openReport()
        chooseAugust4()
        // The week that holds 4 August runs from 3 to 9 August.
        compose.onNodeWithTag("report_choose_date").assertTextContains("3 Agu – 9 Agu 2026")
        // 80 + 2 bundles of 15 kg at 19.000 and 21.000 plus 3 kg at 22.000; cash from the journal.
        compose.onNodeWithTag("period_total_0").assertTextEquals("23,5 jt")
        compose.onNodeWithTag("period_total_1").assertTextEquals("450 rb")
        compose.onNodeWithTag("period_total_2").assertTextEquals("23,4 jt")
        compose.onNodeWithTag("chart_point").assertTextEquals("4 Agu 2026")
        // The chart's point starts on the chosen day; 4 August's first value is 696.000.
        compose.onNodeWithTag("chart_value_0").assertTextContains("Rp 696.000", substring = false)
        session.tap("chart_previous")
        compose.onNodeWithTag("chart_point").assertTextEquals("3 Agu 2026")
        compose.onNodeWithTag("chart_value_0").assertTextContains("Rp 22.800.000", substring = false)
        // The following week has no records, so its total is 0.
        session.tap("report_next")
        compose.onNodeWithTag("period_total_0").assertTextEquals("0")
        session.tap("period_month")
        compose.onNodeWithTag("report_choose_date").assertTextContains("Agustus 2026")
        compose.onNodeWithTag("period_total_0").assertTextEquals("23,5 jt")
        compose.onNodeWithTag("chart_point").assertTextEquals("11 Agu 2026")
        session.tap("period_year")
        compose.onNodeWithTag("chart_point").assertTextEquals("Agustus 2026")
        // The year chart's point is the month of the chosen date.
        compose.onNodeWithTag("chart_value_2").assertTextContains("Rp 23.430.000", substring = false)
        session.tap("report_previous")
        // 2025 has no records, so its third total is 0.
        compose.onNodeWithTag("period_total_2").assertTextEquals("0")
    }

    @Test
    fun operatingCostsCountWagesOnceInTheReportAndTheSummary() {
        // Each row's id is "o-<category>" and its description is the category itself.
        fun out(category: String, amount: String) = CashEntry("o-$category", AUGUST_4, category, category, BigDecimal(amount))
        // The three rows replace all cash out. Overhead is 865.000 + 312.500 + 1.450.000 =
        // 2.627.500, and corn is 100 × 9.580 = 958.000, so operating costs are 3.585.500.
        openReport("9580") { it.copy(cashOut = listOf(out("Obat", "865000"), out("Solar", "312500"), out("Gaji", "1450000"))) }
        chooseAugust4()
        // Consumed feed 958.000 plus the overhead, whose 2.627.500 already holds the wages.
        compose.onNodeWithTag("report_list").performScrollToNode(hasTestTag("operating_costs"))
        compose.onNodeWithTag("operating_total").assertTextContains("Rp 3.585.500", substring = true)
        session.go("summary")
        // The summary shows the same total, so it also counts the wages only once.
        compose.onNodeWithTag("operating_total").performScrollTo().assertTextContains("Rp 3.585.500", substring = true)
    }

    @Test
    fun feedReportChartStepsItsOwnPeriod() {
        openReport()
        chooseAugust4()
        session.tap("period_month")
        compose.onNodeWithTag("report_list").performScrollToNode(hasTestTag("feed_report_chart"))
        // The feed chart's range follows the month chosen for the report.
        compose.onNodeWithTag("feed_report_range").assertTextEquals("Agustus 2026")
        compose.onNodeWithTag("feed_report_total").assertTextContains("Rp 520.000", substring = false)
        session.tap("feed_report_next")
        compose.onNodeWithTag("feed_report_range").assertTextEquals("September 2026")
        // There is no feed use in September, so the total is 0.
        compose.onNodeWithTag("feed_report_total").assertTextContains("Rp 0", substring = false)
        session.tap("feed_period_all")
        // "All" has no range to show, and it counts the whole book.
        compose.onNodeWithTag("feed_report_range").assertDoesNotExist()
        compose.onNodeWithTag("feed_report_total").assertTextContains("Rp 520.000", substring = false)
    }

    @Test
    fun allRecordsListOpensFromTheReport() {
        openReport()
        chooseAugust4()
        compose.onNodeWithTag("report_list").performScrollToNode(hasTestTag("open_all_records"))
        // The chosen week holds 3 records; the full list holds all 9.
        compose.onNodeWithText("3 catatan pada periode ini").assertExists()
        session.tap("open_all_records")
        compose.onNodeWithText("9 catatan").assertExists()
        compose.onNodeWithTag("all_records").performScrollToNode(hasTestTag("record_DEBT:d1"))
        // Debt d1 shows the "Sebagian" status once the list has scrolled to it.
        compose.onNodeWithText("Sebagian").assertExists()
        // Opening a record leaves the list.
        session.tap("record_DEBT:d1")
        compose.onNodeWithTag("all_records").assertDoesNotExist()
        compose.onNodeWithTag("open_all_records").assertExists()
    }

    @Test
    fun monthlyRecapOfAMonthWithDataAndOfAnEmptyMonth() {
        openReport()
        chooseAugust4()
        session.tap("open_monthly_recap")
        session.await(hasTestTag("page_monthly_recap"))
        compose.onNodeWithText("Agustus 2026").assertExists()
        compose.onNodeWithTag("recap_revenue").assertTextContains("Rp 23.496.000")
        compose.onNodeWithTag("recap_status").assertTextEquals("Plus")
        compose.onNodeWithContentDescription("Bulan berikutnya").performClick()
        compose.onNodeWithText("September 2026").assertExists()
        compose.onNodeWithText("Belum ada transaksi bulan ini.").assertExists()
        compose.onNodeWithTag("recap_status").assertTextEquals("Belum ada data")
        compose.onNodeWithTag("recap_list").performScrollToNode(hasTestTag("recap_save_png"))
        // With nothing to draw for September, the PNG button is disabled.
        compose.onNodeWithTag("recap_save_png").assertIsNotEnabled()
    }

    @Test
    fun recapIsSavedAsPngToThePickedFile() {
        openReport()
        chooseAugust4()
        session.tap("open_monthly_recap")
        session.await(hasTestTag("page_monthly_recap"))
        compose.onNodeWithTag("recap_list").performScrollToNode(hasTestTag("recap_save_png"))
        session.tap("recap_save_png")
        // The save dialog (CreateDocument) is answered with a file the user picks.
        var request: Intent? = null
        compose.waitUntil(30_000) {
            // `peek` leaves the intent in place, so `nextStartedActivityForResult` below can still
            // take it.
            session.app!!.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.action)
        // The suggested file name carries the recap's year and month.
        assertEquals("Rekap-2026-08.png", request!!.getStringExtra(Intent.EXTRA_TITLE))
        val picked = File.createTempFile("picked", ".png").apply { deleteOnExit() }
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/Rekap-2026-08.png")
        session.app!!.onActivity {
            // Anything the app writes to this uri goes into the temp file.
            shadowOf(it.contentResolver).registerOutputStreamSupplier(uri) { picked.outputStream() }
            val started = shadowOf(it).nextStartedActivityForResult
            // Answers the started request with RESULT_OK and the uri, as a file picker would.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        session.await(hasText("Gambar rekap berhasil disimpan."))
        // A PNG whose header (IHDR) gives the recap's width.
        val png = ByteBuffer.wrap(picked.readBytes())
        // The first four bytes of the PNG signature, read big-endian, ByteBuffer's default order.
        assertEquals(0x89504E47.toInt(), png.getInt(0))
        // Offset 16 is the 8-byte signature plus the IHDR chunk's 4-byte length and 4-byte type,
        // where the width starts.
        assertEquals(1440, png.getInt(16))
        // After saving, the button shows its usual label again.
        compose.onNodeWithTag("recap_save_png").assertTextContains("Simpan rekap PNG")
    }

    private companion object {
        val AUGUST_4: LocalDate = LocalDate.of(2026, 8, 4)
    }
}
