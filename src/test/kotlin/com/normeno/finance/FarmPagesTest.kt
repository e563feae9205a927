package com.normeno.finance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The SUMMARY, FEED and ANALYSIS pages through MainActivity, against the book server stand-in
 * (demo book: coop AA, no feed yet). Each sheet's save must reach the server and the page must
 * show the new figures. The pages work on the opening date, today.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class FarmPagesTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private var app: ActivityScenario<MainActivity>? = null
    private val today = LocalDate.now()

    @After
    fun close() {
        app?.close()
    }

    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()
    }

    /** A press on the control, wherever the page has scrolled it. */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    /** Types into the field tagged [tag] (a field may share its tag with the card that opens it). */
    private fun type(tag: String, text: String) = compose.onNode(hasTestTag(tag) and hasSetTextAction()).performTextReplacement(text)

    /** Saves the open sheet and waits until the saved book has come back and closed it. */
    private fun save(tag: String) {
        tap(tag)
        gone(tag)
    }

    private fun connection() = AccountClient().login(standIn.url, "pemilik", "pemilik123").connection

    private fun server(): FinanceBook = RemoteBookClient().fetch(connection()).book!!

    /** [seed] changes the server's book first; then the owner logs in and opens [page]. */
    private fun open(page: String, seed: (FinanceBook) -> FinanceBook = { it }) {
        val connection = connection()
        val remote = RemoteBookClient().fetch(connection)
        RemoteBookClient().upload(connection, seed(remote.book!!), remote.revision)
        app = standIn.enterShell(compose)
        tap("nav_$page")
        await(hasTestTag("page_$page"))
    }

    @Test
    fun summaryShowsTheDayOpensItsPagesAndSavesTheFarmHdp() {
        open("summary") { it.copy(cashIn = it.cashIn + CashEntry("ci-today", today, "Lain-lain", "Titipan", BigDecimal("250000"))) }
        compose.onNodeWithTag("summary_cash_in").assertTextContains("Rp 250.000")
        compose.onNodeWithTag("summary_cash").assertTextContains("Rp 24.230.000")
        compose.onNodeWithTag("record_CASH_IN:ci-today").assertExists()
        // The farm's last population is the demo book's August count; the day gets its own.
        compose.onNodeWithTag("summary_hdp").assertTextContains("25.850 ekor · Ubah")
        tap("summary_hdp")
        tap("edit_daily_hdp_population")
        type("hdp_population", "1000")
        type("hdp_eggs", "900")
        compose.onNodeWithTag("daily_hdp_preview").assertTextContains("HDP 90%")
        save("save_daily_hdp")
        compose.onNodeWithTag("summary_hdp").assertTextContains("90%")
        compose.onNodeWithTag("summary_hdp").assertTextContains("1.000 ekor · Ubah")
        val hdp = server().productions.single { it.id == "hdp:$today" }
        assertEquals(1000 to 900, hdp.population to hdp.eggs)
        // The feed and employee cards open their pages.
        tap("open_feed")
        await(hasTestTag("page_feed"))
        compose.onNodeWithTag("nav_summary").performClick()
        tap("employee_summary")
        await(hasTestTag("page_employees"))
    }

    @Test
    fun feedPricesTheDaysFeedAndThePopulation() {
        open("feed")
        tap("open_feed_prices")
        type("feed_price_CORN", "5200")
        type("feed_price_BRAN", "3000")
        save("save_feed_prices")
        compose.onNodeWithText("Isi konsumsi").performSemanticsAction(SemanticsActions.OnClick)
        type("feed_day_quantity_CORN", "100")
        type("feed_day_quantity_BRAN", "1")
        tap("feed_day_unit_BRAN_SACK")
        // One sack of bran at the standard 50 kg: 100 × 5.200 + 50 × 3.000.
        compose.onNodeWithTag("feed_day_cost_preview").assertTextContains("Rp 670.000")
        save("save_feed_day")
        compose.onNodeWithTag("feed_entry_CORN").assertExists()
        compose.onNodeWithText("150 kg · Rp 670.000").assertExists()
        tap("feed_population")
        type("feed_population", "1500")
        save("save_feed_population")
        compose.onNodeWithTag("feed_grams_per_bird", useUnmergedTree = true).assertTextContains("100 gram")
        val feeding = server().feeding
        assertEquals(0, BigDecimal("5200").compareTo(feeding.prices[FeedIngredient.CORN]))
        assertEquals(
            mapOf(FeedIngredient.CORN to "100", FeedIngredient.BRAN to "1"),
            feeding.consumptions.associate { it.ingredient to it.quantity.stripTrailingZeros().toPlainString() },
        )
        assertEquals(1500, feeding.populations[today])
    }

    @Test
    fun aMixTheSacksEachCoopUsedAndTheCoops() {
        open("feed")
        // One batch at the default prices: 70 × 8.100 + 50 × 8.800 + 30 × 6.300 + 30.000 premix.
        compose.onNodeWithText("Catat campuran").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("feed_mix_total").assertTextContains("Rp 1.226.000")
        save("save_feed_mix")
        compose.onNodeWithText("Rp 1.226.000").assertExists()
        compose.onNodeWithText("Input konsumsi").performSemanticsAction(SemanticsActions.OnClick)
        type("feed_consumption_sacks", "1,5")
        compose.onNodeWithTag("feed_consumption_total").assertTextContains("Rp 613.000")
        save("save_feed_consumption")
        compose.onNodeWithTag("feed_coop_sacks_AA").assertTextContains("1,5 sak (75 kg)")
        // A new coop, and AA closed: it keeps its record, while B2 still waits for its feed.
        tap("open_feed_coops")
        type("feed_coop_code", "b2")
        tap("add_feed_coop")
        await(hasTestTag("toggle_feed_coop_B2"))
        tap("toggle_feed_coop_AA")
        await(hasText("Aktifkan"))
        compose.onNodeWithTag("feed_coop_missing_B2").assertExists()
        compose.onNodeWithTag("feed_coop_sacks_AA").assertExists()
        val feeding = server().feeding
        assertEquals(listOf("AA" to false, "B2" to true), feeding.coops.map { it.code to it.active })
        assertEquals(1, feeding.mixes.size)
        val used = feeding.dailyConsumptions.single()
        assertEquals("AA", used.coopCode)
        assertEquals(0, BigDecimal("1.5").compareTo(used.sacks))
    }

    @Test
    fun zeroOrNonNumericAmountsAreRefusedWithTheirMessage() {
        open("feed")
        tap("open_feed_prices")
        type("feed_price_CORN", "lima ribu")
        tap("save_feed_prices")
        compose.onNodeWithTag("feed_form_error").assertTextContains("Isi harga Jagung dengan angka yang valid.")
        compose.onNodeWithContentDescription("Tutup formulir pakan").performSemanticsAction(SemanticsActions.OnClick)
        gone("save_feed_prices")
        tap("feed_population")
        type("feed_population", "0")
        tap("save_feed_population")
        compose.onNodeWithTag("feed_form_error").assertTextContains("populasi ayam harus lebih dari nol.")
        val feeding = server().feeding
        assertTrue(feeding.prices.isEmpty() && feeding.populations.isEmpty())
    }

    @Test
    fun analysisSavesACoopsPopulationProductionAndHarvest() {
        open("analysis")
        tap("open_coop_population_AA")
        type("coop_performance_population", "500")
        save("save_coop_performance")
        compose.onNodeWithTag("coop_population_AA").assertTextContains("500 ekor")
        tap("open_coop_production_AA")
        type("coop_production_eggs", "450")
        type("coop_production_kg", "28")
        save("save_coop_production")
        compose.onNodeWithTag("coop_eggs_AA").assertTextContains("450 butir")
        compose.onNodeWithTag("coop_performance_AA_hdp").assert(hasAnyDescendant(hasText("90%")))
        compose.onNodeWithTag("analysis_hdp").assertTextContains("90%")
        // Two bundles of 15 kg at Rp 20.000/kg.
        tap("open_coop_harvest_AA")
        type("coop_harvest_bundles", "2")
        type("coop_harvest_price", "20000")
        save("save_coop_harvest")
        compose.onNodeWithTag("coop_harvest_AA").assertTextContains("2 ikat · 30 kg")
        compose.onNodeWithTag("coop_revenue_AA").assertTextContains("Rp 600.000")
        compose.onNodeWithTag("analysis_revenue").assertTextContains("Rp 600.000")
        val book = server()
        val production = book.productions.single { it.id == "coop-performance:$today:AA" }
        assertEquals(Triple(500, 450, 0), Triple(production.population, production.eggs, BigDecimal("28").compareTo(production.weightKg)))
        val harvest = book.feeding.coopHarvests.single()
        assertEquals(0, BigDecimal("20000").compareTo(harvest.pricePerKg))
    }
}
