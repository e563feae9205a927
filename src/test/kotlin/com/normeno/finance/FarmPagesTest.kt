/*
 * Checks the summary, feed and analysis pages by filling their sheets and reading back both the
 * page text and the owner's book on the server. `open` seeds the server's book first, then logs in
 * and navigates, so the app loads the seeded book. `save` taps a sheet's save button and waits for
 * that button to disappear, which happens only once the sheet closes after a save. Records of the
 * day use `today` in their ids, such as "hdp:<today>" and "coop-performance:<today>:AA", so the
 * expected ids follow the date the test runs on.
 */
package com.normeno.finance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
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
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /**
     * `LocalDate.toString` gives the ISO form, which is how the day appears in the record ids
     * checked below.
     */
    private val today = LocalDate.now()

    /** Saves the open sheet and waits until the saved book has come back and closed it. */
    private fun save(tag: String) {
        session.tap(tag)
        // A refused save keeps the sheet open, so this wait times out rather than letting the test
        // go on.
        session.gone(tag)
    }

    /** [seed] changes the server's book first; then the owner logs in and opens [page]. */
    private fun open(page: String, seed: (FinanceBook) -> FinanceBook = { it }) {
        // Runs before login, so the app's first load already holds the change.
        session.seed(seed)
        session.open(page)
    }

    @Test
    fun summaryShowsTheDayOpensItsPagesAndSavesTheFarmHdp() {
        // Adds a cash-in dated today, so it shows in the day's summary and its list.
        open("summary") { it.copy(cashIn = it.cashIn + CashEntry("ci-today", today, "Lain-lain", "Titipan", BigDecimal("250000"))) }
        compose.onNodeWithTag("summary_cash_in").assertTextContains("Rp 250.000")
        compose.onNodeWithTag("summary_cash").assertTextContains("Rp 24.230.000")
        compose.onNodeWithTag("record_CASH_IN:ci-today").assertExists()
        // The farm's last population is the demo book's August count; the day gets its own.
        compose.onNodeWithTag("summary_hdp").assertTextContains("25.850 ekor · Ubah")
        session.tap("summary_hdp")
        session.tap("edit_daily_hdp_population")
        // The day's own count replaces the farm's last population in the card.
        session.type("hdp_population", "1000")
        session.type("hdp_eggs", "900")
        // 900 eggs from 1000 birds gives 90%.
        compose.onNodeWithTag("daily_hdp_preview").assertTextContains("HDP 90%")
        save("save_daily_hdp")
        compose.onNodeWithTag("summary_hdp").assertTextContains("90%")
        compose.onNodeWithTag("summary_hdp").assertTextContains("1.000 ekor · Ubah")
        val hdp = session.ownerBook().productions.single { it.id == "hdp:$today" }
        // Compares population and eggs as one pair, so a mismatch shows both values.
        assertEquals(1000 to 900, hdp.population to hdp.eggs)
        // The feed and employee cards open their pages.
        session.tap("open_feed")
        session.await(hasTestTag("page_feed"))
        session.go("summary")
        session.tap("employee_summary")
        session.await(hasTestTag("page_employees"))
    }

    @Test
    fun feedPricesTheDaysFeedAndThePopulation() {
        open("feed")
        session.tap("open_feed_prices")
        session.type("feed_price_CORN", "5200")
        session.type("feed_price_BRAN", "3000")
        save("save_feed_prices")
        // The consumption form is opened by its button text, not by a tag.
        compose.onNodeWithText("Isi konsumsi").performSemanticsAction(SemanticsActions.OnClick)
        session.type("feed_day_quantity_CORN", "100")
        session.type("feed_day_quantity_BRAN", "1")
        // Switches bran to sacks, so the 1 typed above means one sack.
        session.tap("feed_day_unit_BRAN_SACK")
        // One sack of bran at the standard 50 kg: 100 × 5.200 + 50 × 3.000.
        compose.onNodeWithTag("feed_day_cost_preview").assertTextContains("Rp 670.000")
        save("save_feed_day")
        compose.onNodeWithTag("feed_entry_CORN").assertExists()
        // 100 kg of corn plus one 50 kg sack of bran gives 150 kg.
        compose.onNodeWithText("150 kg · Rp 670.000").assertExists()
        session.tap("feed_population")
        session.type("feed_population", "1500")
        save("save_feed_population")
        // 150 kg is 150.000 g, and 150.000 / 1.500 birds = 100 g a bird. The tagged node is read
        // in the unmerged tree.
        compose.onNodeWithTag("feed_grams_per_bird", useUnmergedTree = true).assertTextContains("100 gram")
        val feeding = session.ownerBook().feeding
        // `compareTo` ignores scale, so 5200 and 5200.00 both count as equal.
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
        // 567.000 + 440.000 + 189.000 + 30.000 = 1.226.000.
        compose.onNodeWithTag("feed_mix_total").assertTextContains("Rp 1.226.000")
        save("save_feed_mix")
        compose.onNodeWithText("Rp 1.226.000").assertExists()
        compose.onNodeWithText("Input konsumsi").performSemanticsAction(SemanticsActions.OnClick)
        // Typed with a decimal comma, as the page expects.
        session.type("feed_consumption_sacks", "1,5")
        // 1,5 sacks is 75 kg, half of the 70 + 50 + 30 = 150 kg batch, so it costs half of
        // 1.226.000.
        compose.onNodeWithTag("feed_consumption_total").assertTextContains("Rp 613.000")
        save("save_feed_consumption")
        compose.onNodeWithTag("feed_coop_sacks_AA").assertTextContains("1,5 sak (75 kg)")
        // A new coop, and AA closed: it keeps its record, while B2 still waits for its feed.
        session.tap("open_feed_coops")
        // Typed in lower case; the coop is saved as "B2", as the toggle tag awaited next shows.
        session.type("feed_coop_code", "b2")
        session.tap("add_feed_coop")
        session.await(hasTestTag("toggle_feed_coop_B2"))
        session.tap("toggle_feed_coop_AA")
        // The button text turns to "Aktifkan" once AA is inactive.
        session.await(hasText("Aktifkan"))
        compose.onNodeWithTag("feed_coop_missing_B2").assertExists()
        compose.onNodeWithTag("feed_coop_sacks_AA").assertExists()
        val feeding = session.ownerBook().feeding
        // AA is now inactive, and B2 is added after it as active.
        assertEquals(listOf("AA" to false, "B2" to true), feeding.coops.map { it.code to it.active })
        assertEquals(1, feeding.mixes.size)
        val used = feeding.dailyConsumptions.single()
        assertEquals("AA", used.coopCode)
        assertEquals(0, BigDecimal("1.5").compareTo(used.sacks))
    }

    @Test
    fun zeroOrNonNumericAmountsAreRefusedWithTheirMessage() {
        open("feed")
        session.tap("open_feed_prices")
        // Words instead of digits, so the price is refused.
        session.type("feed_price_CORN", "lima ribu")
        session.tap("save_feed_prices")
        compose.onNodeWithTag("feed_form_error").assertTextContains("Isi harga Jagung dengan angka yang valid.")
        compose.onNodeWithContentDescription("Tutup formulir pakan").performSemanticsAction(SemanticsActions.OnClick)
        // Closing the prices sheet without saving removes its save button.
        session.gone("save_feed_prices")
        session.tap("feed_population")
        session.type("feed_population", "0")
        session.tap("save_feed_population")
        // A zero population is refused with its own message.
        compose.onNodeWithTag("feed_form_error").assertTextContains("populasi ayam harus lebih dari nol.")
        val feeding = session.ownerBook().feeding
        // Neither refused form wrote prices or populations.
        assertTrue(feeding.prices.isEmpty() && feeding.populations.isEmpty())
    }

    @Test
    fun analysisSavesACoopsPopulationProductionAndHarvest() {
        open("analysis")
        session.tap("open_coop_population_AA")
        // Sets AA's population to 500 for today before its production.
        session.type("coop_performance_population", "500")
        save("save_coop_performance")
        compose.onNodeWithTag("coop_population_AA").assertTextContains("500 ekor")
        session.tap("open_coop_production_AA")
        session.type("coop_production_eggs", "450")
        session.type("coop_production_kg", "28")
        save("save_coop_production")
        compose.onNodeWithTag("coop_eggs_AA").assertTextContains("450 butir")
        // 450 eggs from 500 birds gives the 90% shown for the coop and the whole analysis.
        compose.onNodeWithTag("coop_performance_AA_hdp").assert(hasAnyDescendant(hasText("90%")))
        compose.onNodeWithTag("analysis_hdp").assertTextContains("90%")
        // Two bundles of 15 kg at Rp 20.000/kg.
        session.tap("open_coop_harvest_AA")
        session.type("coop_harvest_bundles", "2")
        session.type("coop_harvest_price", "20000")
        save("save_coop_harvest")
        // 2 bundles × 15 kg = 30 kg, and 30 kg × 20.000 = 600.000.
        compose.onNodeWithTag("coop_harvest_AA").assertTextContains("2 ikat · 30 kg")
        compose.onNodeWithTag("coop_revenue_AA").assertTextContains("Rp 600.000")
        compose.onNodeWithTag("analysis_revenue").assertTextContains("Rp 600.000")
        val book = session.ownerBook()
        val production = book.productions.single { it.id == "coop-performance:$today:AA" }
        // The third slot is `compareTo` on the weight, so 0 means 28 kg in any scale.
        assertEquals(Triple(500, 450, 0), Triple(production.population, production.eggs, BigDecimal("28").compareTo(production.weightKg)))
        val harvest = book.feeding.coopHarvests.single()
        assertEquals(0, BigDecimal("20000").compareTo(harvest.pricePerKg))
    }
}
