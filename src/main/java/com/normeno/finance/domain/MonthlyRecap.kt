/*
 * Summarises one month of sales, production and cash. Every ratio and balance is recomputed on
 * each read from the stored totals and counts. Ratios go through divide, which returns null on a
 * zero denominator and otherwise rounds HALF_UP to 12 decimals, then strips trailing zeros.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.YearMonth

data class MonthlyRecap(
    val month: YearMonth,
    val kgPerBundle: BigDecimal,
    val salesRevenue: BigDecimal,
    val salesKg: BigDecimal,
    val productionKg: BigDecimal,
    val productionDays: Int,
    val legacyProductionDays: Int,
    val salesByChannel: List<RecapAmount>,
    val cashExpenses: List<RecapAmount>,
    val cashIn: BigDecimal,
    val openingCash: BigDecimal,
    val outstandingNow: BigDecimal,
    val unpricedSales: Int,
    val unlinkedFeedPurchases: Int,
    val unlinkedSalaryPayments: Int,
    val hasActivity: Boolean
) {
    /**
     * Needs a non-zero kgPerBundle, because divide returns null there and the !! throws. For
     * example, 250 kg at 25 kg per bundle gives 10.
     */
    val productionBundles: BigDecimal get() = divide(productionKg, kgPerBundle)!!
    val salesBundles: BigDecimal get() = divide(salesKg, kgPerBundle)!!

    // No price can be given while some sales are still unpriced.
    val sellingPricePerKg: BigDecimal? get() = if (unpricedSales > 0) null else divide(salesRevenue, salesKg)
    /**
     * An empty expense list sums to zero.
     */
    val cashOut: BigDecimal get() = cashExpenses.total()
    /**
     * The label match ignores case, so "GAJI" also counts.
     */
    val salaryPaid: BigDecimal get() = cashExpenses.filter { it.label.equals("Gaji", true) }.total()
    val cashNet: BigDecimal get() = cashIn - cashOut
    val closingCash: BigDecimal get() = openingCash + cashNet
    val result: BigDecimal get() = salesRevenue - cashOut
    val isProvisional: Boolean get() = unpricedSales > 0 || unlinkedFeedPurchases > 0 || unlinkedSalaryPayments > 0
    /**
     * Null when productionKg is zero. For example, 5,000 out over 250 kg gives 20 per kg, and 25
     * kg per bundle then gives 500.
     */
    val hppPerKg: BigDecimal? get() = divide(cashOut, productionKg)
    val hppPerBundle: BigDecimal? get() = hppPerKg?.multiply(kgPerBundle)

    private fun List<RecapAmount>.total(): BigDecimal = fold(BigDecimal.ZERO) { total, entry -> total + entry.amount }
}

// Returns null when the denominator is zero.
private fun divide(numerator: BigDecimal, denominator: BigDecimal): BigDecimal? =
    if (denominator.signum() == 0) null else numerator.divide(denominator, 12, RoundingMode.HALF_UP).stripTrailingZeros()
