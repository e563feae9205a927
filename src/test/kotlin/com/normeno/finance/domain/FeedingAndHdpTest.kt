/*
 * Checks feeding cost, farm HDP and per-coop performance on two books: the shared SmallBook and
 * coopBook(), which records production for coops AA and AB on 4 March against one feed mix.
 * FeedingCalculator.summary turns the day's consumption into kilograms, sacks, grams per bird and
 * cost per egg kilogram. FarmHdpCalculator picks its source from a harvest estimate, a saved farm
 * count or recorded production. CoopPerformanceCalculator gives per-coop and farm HDP, FCR, cost
 * per kg and status, and the last test lists the inputs the entry points refuse.
 */
package com.normeno.finance.domain

import com.normeno.finance.domain.SmallBook.MAR3
import com.normeno.finance.domain.SmallBook.MAR4
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedingAndHdpTest {
    private val book = SmallBook.book()

    // One batch: 70 kg corn × 5,000 + 50 kg concentrate × 8,000 + 30 kg bran × 3,000 + 30,000 premix
    // = 870,000 for three sacks.
    private val mix = FeedMix("m1", MAR3, d("1"), d("5000"), d("8000"), d("3000"), d("30000"))

    /**
     * Both coops hold 1,000 birds and use 2 sacks; AA lays 900 eggs weighing 54 kg and AB lays 700
     * eggs weighing 42 kg.
     */
    private fun coopBook(): FinanceBook {
        val start = FinanceBook(feeding = FeedingBook(mixes = listOf(mix), coops = listOf(FeedCoop("AA"), FeedCoop("AB"))))
        val withAa = CoopPerformanceCalculator.saveProduction(start, MAR4, "AA", 1000, 900, d("54"), d("2"))
        return CoopPerformanceCalculator.saveProduction(withAa, MAR4, "AB", 1000, 700, d("42"), d("2"))
    }

    @Test
    fun feedingSummaryGivesSacksPricePerBirdAndCostPerEggKg() {
        // 100 kg of corn at 5,000 a kg costs 500,000, which at 50 kg a sack is 2 sacks; 100,000 g
        // over 4,000 birds is 25 g each; 500,000 over the 180 kg harvested is about 2,777.78 a kg.
        val day = FeedingCalculator.summary(book, MAR4)
        assertAmount("100", day.totalKg)
        assertAmount("500000", day.totalCost)
        assertAmount("2", day.equivalentSacks)
        assertAmount("5000", day.averagePricePerKg)
        assertEquals(4000L, day.population) // from the 1 March population entry
        assertAmount("25", day.gramsPerBird)
        assertAmount("180", day.productionKg) // the harvest wins over production weight
        assertAmount("2777.77777778", day.costPerEggKg)
    }

    @Test
    fun farmHdpEstimatesFromHarvestUntilAnActualCountIsSaved() {
        val estimated = FarmHdpCalculator.daily(book, MAR4)
        // With no saved count, 3,000 eggs are estimated from the 180 kg harvest, and 3,000 over
        // 4,000 birds is 75%.
        assertEquals(3000L, estimated.eggs)
        assertTrue(estimated.eggsEstimated)
        assertAmount("75", estimated.hdpPercent)

        // Once 4,000 birds and 3,400 eggs are saved, that count becomes the source: 3,400 / 4,000
        // = 85%.
        val saved = FarmHdpCalculator.daily(FarmHdpCalculator.save(book, MAR4, 4000, 3400), MAR4)
        assertEquals(FarmHdpSource.FARM_ACTUAL, saved.source)
        assertEquals(3400, saved.actualEggs)
        assertFalse(saved.eggsEstimated)
        assertAmount("85", saved.hdpPercent)
    }

    @Test
    fun farmHdpFollowsRecordedProductionAndRefusesOverrides() {
        // A recorded Production row with 1,000 birds and 900 eggs on 3 March gives 900 / 1,000 =
        // 90%.
        val legacy = book.copy(productions = listOf(Production("p1", MAR3, "Kandang 1", 1000, 0, 900, d("54"), d("100"))))
        val day = FarmHdpCalculator.daily(legacy, MAR3)
        assertEquals(FarmHdpSource.LEGACY_PRODUCTION, day.source)
        assertAmount("90", day.hdpPercent)
        // A day already covered by recorded production refuses a saved farm count.
        assertThrows(IllegalArgumentException::class.java) { FarmHdpCalculator.save(legacy, MAR3, 1000, 950) }
    }

    @Test
    fun coopPerformanceSummaryGivesRowAndFarmFigures() {
        val coops = coopBook()
        // Each coop's saved sacks become a consumption entry of their own, so two coops give two
        // entries.
        assertEquals(2, coops.feeding.dailyConsumptions.size) // sacks go through the latest mix
        val summary = CoopPerformanceCalculator.summary(coops, MAR4)
        val (aa, ab) = summary.rows
        assertAmount("90", aa.hdpPercent)
        assertAmount("1.85185185", aa.fcr) // 100 kg feed / 54 kg eggs
        // The 580,000 is 2 sacks at 290,000 each, which is the mix's 870,000 spread over its 3
        // sacks.
        assertAmount("10740.74074074", aa.hppPerKg) // 580,000 / 54 kg
        assertEquals(CoopPerformanceStatus.GOOD, aa.status)
        assertEquals(CoopPerformanceStatus.REVIEW, ab.status) // HDP 70 < 80
        assertAmount("80", summary.total.hdpPercent) // 1,600 eggs / 2,000 birds
        // Farm FCR is 200 kg of feed over 96 kg of eggs (54 + 42), about 2.0833; cost per kg is
        // 1,160,000 over 96 kg, about 12,083.33.
        assertAmount("2.08333333", summary.total.fcr)
        assertAmount("12083.33333333", summary.total.hppPerKg)
        // The farm total is GOOD while AB alone is REVIEW, since a farm HDP of exactly 80 is not
        // below 80.
        assertEquals(CoopPerformanceStatus.GOOD, summary.totalStatus)
        // Coop records are not farm production and don't count twice in the reports.
        assertAmount("0", FinanceCalculator.dailyReport(coops, MAR4).productionKg)
    }

    @Test
    fun feedingAndCoopEntriesRefuseInvalidInput() {
        val coops = CoopPerformanceCalculator.savePopulation(coopBook(), MAR3, "AB", 900)
        val inactive = FeedingCalculator.setCoopActive(coops, "AA", false)
        assertThrows(IllegalArgumentException::class.java) {
            // Saving production for AA is refused after setCoopActive has turned that coop off.
            CoopPerformanceCalculator.saveProduction(inactive, MAR3, "AA", 1000, null, null)
        }
        // A zero count beside a positive weight is refused.
        assertThrows(IllegalArgumentException::class.java) {
            CoopPerformanceCalculator.saveProduction(coops, MAR3, "AB", 900, 0, d("5"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // ZZ is not a coop in the book, so the consumption is refused.
            FeedingCalculator.saveConsumption(coops, FeedDailyConsumption("x", MAR4, d("1"), mix, "ZZ"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            FeedingCalculator.saveConsumption(inactive, FeedDailyConsumption("y", MAR4, d("1"), mix, "AA"))
        }
        // The FeedMix constructor itself refuses zero batches, so even copy throws.
        assertThrows(IllegalArgumentException::class.java) { mix.copy(batches = d("0")) }
        // " aa " differs from the existing AA only by case and surrounding spaces, and is refused.
        assertThrows(IllegalArgumentException::class.java) { FeedingCalculator.addCoop(coops, " aa ") }
    }
}
