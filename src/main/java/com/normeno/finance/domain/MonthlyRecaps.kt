/*
 * Builds a recap for one month from a FinanceBook by keeping the records dated within the month's
 * first and last day, both inclusive. It then sums the amounts with a BigDecimal fold and merges
 * labelled amounts whose labels differ only in case. Production weight comes from daily harvest
 * bundles, plus production records only for dates that have no harvest. Opening cash is the
 * running balance of all cash entries dated before the month. No state is kept between calls.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

/**
 * Membangun rekap bulanan secara deterministik dari catatan utama.
 */
object MonthlyRecaps {
    fun create(book: FinanceBook, month: YearMonth): MonthlyRecap {
        val start = month.atDay(1)
        val end = month.atEndOfMonth()

        val sales = book.sales.filter { it.date.inMonth(start, end) }
        val cashOut = book.cashOut.filter { it.date.inMonth(start, end) }
        val cashIn = book.cashIn.filter { it.date.inMonth(start, end) }
        val harvests = book.dailyHarvests
            .filter { it.date.inMonth(start, end) }
            .groupBy { it.date }
        // A production record counts only if its date has no harvest entry and both flags are
        // false. Harvest on the 3rd and production on the 3rd and 5th leaves only the 5th, so no
        // day is weighed twice.
        val legacyProduction = book.productions.filter { production ->
            production.date.inMonth(start, end) &&
                production.date !in harvests &&
                !production.isHdpOnly &&
                !production.isCoopPerformance()
        }
        // Each harvest adds bundles × kgPerBundle. For example, 4 bundles at 12.5 kg gives 50 kg,
        // which is then added to the legacy weightKg total.
        val productionKg = sumBigDecimals(harvests.values.flatten()) {
            it.bundles.multiply(book.settings.kgPerBundle)
        } + sumBigDecimals(legacyProduction) { it.weightKg }

        val purchasesById = book.feedPurchases.associateBy { it.id }
        val cashExpenseByCategory = cashOut
            .map { RecapAmount(it.cashLabel(purchasesById), it.amount) }
            .grouped()

        // Initial balance plus every cash-in before the 1st, minus every cash-out before it, so
        // entries from any earlier month move this figure.
        val openingBalance = book.settings.initialCashBalance +
            sumBigDecimals(book.cashIn.filter { it.date < start }) { it.amount } -
            sumBigDecimals(book.cashOut.filter { it.date < start }) { it.amount }

        val monthFeedPurchases = book.feedPurchases.filter { it.date.inMonth(start, end) }
        val monthEmployeePayments = book.employment.payments
            .filter { it.date.inMonth(start, end) }

        return MonthlyRecap(
            month = month,
            kgPerBundle = book.settings.kgPerBundle,
            salesRevenue = sumBigDecimals(sales) { FinanceCalculator.saleTotal(it, book.settings) },
            salesKg = sumBigDecimals(sales) { FinanceCalculator.saleKg(it, book.settings) },
            productionKg = productionKg,
            productionDays = (harvests.keys + legacyProduction.map { it.date }).distinct().size,
            legacyProductionDays = legacyProduction.map { it.date }.distinct().size,
            salesByChannel = sales
                .map { RecapAmount(it.channelLabel, FinanceCalculator.saleTotal(it, book.settings)) }
                .grouped(),
            cashExpenses = cashExpenseByCategory,
            cashIn = sumBigDecimals(cashIn) { it.amount },
            openingCash = openingBalance,
            outstandingNow = sumBigDecimals(sales) { FinanceCalculator.saleOutstanding(it, book.settings) },
            unpricedSales = sales.count { FinanceCalculator.saleHasUnpricedItems(it, book.settings) },
            unlinkedFeedPurchases = monthFeedPurchases.count { !FeedCashLedger.hasCashEntry(book, it.id) },
            unlinkedSalaryPayments = monthEmployeePayments.count { payment ->
                book.cashOut.none { EmployeeCashLedger.linkedPaymentId(it.id) == payment.id }
            },
            hasActivity = sales.isNotEmpty() || cashOut.isNotEmpty() || cashIn.isNotEmpty() ||
                harvests.isNotEmpty() || legacyProduction.isNotEmpty() ||
                monthFeedPurchases.isNotEmpty() || monthEmployeePayments.isNotEmpty()
        )
    }

    /**
     * Inclusive on both ends, so the 1st and the last day both match.
     */
    private fun LocalDate.inMonth(start: LocalDate, end: LocalDate) =
        !this.isBefore(start) && !this.isAfter(end)

    private fun CashEntry.cashLabel(
        purchasesById: Map<String, FeedPurchase>
    ): String {
        // Kas keluar yang tertaut ke pembayaran karyawan selalu berlabel "Gaji".
        if (EmployeeCashLedger.linkedPaymentId(id) != null) return "Gaji"

        // A link to an id missing from purchasesById falls through to the category label.
        val purchase = FeedCashLedger.linkedPurchaseId(id)?.let { purchasesById[it] }
        return if (purchase != null) {
            val feedName = purchase.name.trim().ifBlank { "Lainnya" }
            "Pakan · $feedName"
        } else {
            category.trim().ifBlank { "Tanpa kategori" }
        }
    }

    /**
     * Labels merge ignoring case and keep the first entry's spelling. For example, "Listrik" 100
     * and "listrik" 50 become "Listrik" 150, and the groups are sorted by amount descending, then
     * by label.
     */
    private fun List<RecapAmount>.grouped(): List<RecapAmount> = groupBy { it.label.lowercase() }
        .map { (_, entries) ->
            RecapAmount(
                label = entries.first().label,
                amount = sumBigDecimals(entries) { it.amount }
            )
        }
        .sortedWith(compareByDescending<RecapAmount> { it.amount }.thenBy { it.label })

    /**
     * An empty list yields BigDecimal.ZERO.
     */
    private fun <T> sumBigDecimals(items: List<T>, value: (T) -> BigDecimal): BigDecimal =
        items.fold(BigDecimal.ZERO) { acc, item -> acc.add(value(item)) }
}
