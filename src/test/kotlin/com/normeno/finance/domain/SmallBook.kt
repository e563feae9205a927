/*
 * Provides the shared March 2025 FinanceBook, three fixed dates, the d() BigDecimal shortcut and
 * assertAmount, which the domain tests use to build books and compare amounts.
 */
package com.normeno.finance.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import java.math.BigDecimal
import java.time.LocalDate

/** A small March 2025 book shared by the domain tests; figures are worked out in each test. */
internal object SmallBook {
    val MAR3: LocalDate = LocalDate.of(2025, 3, 3) // Monday
    val MAR4: LocalDate = LocalDate.of(2025, 3, 4)
    val MAR5: LocalDate = LocalDate.of(2025, 3, 5)

    /**
     * Each call builds a new book, so one test's copies never reach another test. The 1,000,000
     * initial balance plus the February cash-in gives March an opening cash of 1,500,000.
     */
    fun book() = FinanceBook(
        settings = FinanceSettings(initialCashBalance = d("1000000")),
        sales = listOf(
            Sale("s1", MAR4, "Rahmat", d("10"), d("20000"), status = "Lunas"),
            Sale("s2", MAR5, "Hendra", d("4"), d("21000"), status = "Belum Lunas"),
        ),
        cashIn = listOf(
            CashEntry("c0", LocalDate.of(2025, 2, 20), "Owner", "Modal", d("500000")),
            CashEntry("c1", MAR4, "Pendapatan Telur", "Rahmat", d("3000000")),
        ),
        cashOut = listOf(
            CashEntry("o1", MAR4, "Listrik", "PLN", d("200000")),
            CashEntry("o2", MAR5, "Pakan", "Jagung", d("1000000")),
        ),
        feedPurchases = listOf(FeedPurchase("fp1", MAR5, "Jagung", d("100"), d("5000"))),
        dailyHarvests = listOf(DailyHarvest("h1", MAR4, d("12")), DailyHarvest("h2", MAR5, d("6"))),
        feeding = FeedingBook(
            consumptions = listOf(FeedConsumption("f1", MAR4, FeedIngredient.CORN, d("100"), FeedUnit.KG, d("5000"))),
            populations = mapOf(LocalDate.of(2025, 3, 1) to 4000),
        ),
    )

    /**
     * Built from strings, so each value keeps its exact decimal digits and scale.
     */
    fun d(value: String) = BigDecimal(value)
}

/** Compares amounts by value, ignoring scale. */
internal fun assertAmount(expected: String, actual: BigDecimal?) {
    // Checking for null first gives a clear message instead of the NullPointerException that
    // compareTo would throw.
    assertNotNull("expected $expected", actual)
    assertEquals("expected $expected, was $actual", 0, BigDecimal(expected).compareTo(actual))
}
