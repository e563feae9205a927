/*
 * Derives figures from a FinanceBook: the weight, value, payment and delivery of each sale, debt
 * balances, and period reports. report and dailyReport both pass a half-open [start, end) window
 * to reportInRange, where a null bound leaves that side open. reportInRange filters each ledger to
 * the window, sums amounts with total and divides with ratio, which returns null when the
 * denominator is zero. monthlySeries runs report once per month, and availableDates,
 * availableMonths and openingDate collect dates from every dated record. Accrual cut-offs read
 * LocalDate.now(), so reports with an open or current end depend on today's date.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth

object FinanceCalculator {

    // Cash-out categories counted as overhead in the HPP cost.
    val hppOverheadCategories: Set<String> = setOf("Gaji", "Obat", "Listrik", "Solar")
    private val HUNDRED = BigDecimal("100")

    /**
     * A KG sale with a quantity uses that quantity as kilograms and converts only its extra
     * bundles; other sales convert all bundles. With quantity 50, extraBundles 2 and kgPerBundle
     * 10, the result is 70.
     */
    fun saleKg(sale: Sale, settings: FinanceSettings): BigDecimal {
        return if (sale.unit == "KG" && sale.quantity != null) {
            sale.quantity + sale.extraBundles.multiply(settings.kgPerBundle)
        } else {
            sale.bundles * settings.kgPerBundle
        }
    }

    /**
     * Cream bundles are priced at creamPricePerKg, or at pricePerKg when that is null, and the
     * rest of saleKg at pricePerKg. A 70 kg sale with one 10 kg cream bundle bills 60 kg at the
     * body price and 10 kg at the cream price.
     */
    fun saleTotal(sale: Sale, settings: FinanceSettings): BigDecimal {
        val creamKg = sale.creamBundles * settings.kgPerBundle
        val bodyKg = saleKg(sale, settings) - creamKg
        return bodyKg * sale.pricePerKg + creamKg * (sale.creamPricePerKg ?: sale.pricePerKg)
    }

    /**
     * Splits the sale into body and cream the same way saleTotal does, and flags any portion that
     * has weight but a zero price. A sale with zero kg and a zero price is also flagged.
     */
    fun saleHasUnpricedItems(sale: Sale, settings: FinanceSettings): Boolean {
        val creamKg = sale.creamBundles * settings.kgPerBundle
        val bodyKg = saleKg(sale, settings) - creamKg
        if (bodyKg > BigDecimal.ZERO && sale.pricePerKg.signum() == 0) return true
        if (creamKg > BigDecimal.ZERO && (sale.creamPricePerKg ?: sale.pricePerKg).signum() == 0) return true
        return saleKg(sale, settings).signum() == 0 && sale.pricePerKg.signum() == 0
    }

    /** Gacaran bundles count as delivered only from their delivery date (or the sale date). */
    fun deliveredBundlesThrough(sale: Sale, date: LocalDate): BigDecimal =
        if (sale.date.isAfter(date)) BigDecimal.ZERO
        else sale.bundles - if ((sale.gacaranDeliveryDate ?: sale.date).isAfter(date)) sale.gacaranBundles else BigDecimal.ZERO

    /**
     * Takes the difference between two cumulative counts, so gacaran bundles show up on their
     * delivery day. A 10-bundle sale on the 1st with 4 gacaran bundles delivered on the 3rd gives
     * 6 on the 1st, 0 on the 2nd and 4 on the 3rd.
     */
    fun deliveredBundlesOn(sale: Sale, date: LocalDate): BigDecimal =
        deliveredBundlesThrough(sale, date) - deliveredBundlesThrough(sale, date.minusDays(1))

    /**
     * Works like deliveredBundlesThrough but in kilograms. It starts from saleKg, so KG-unit
     * quantities are included, and takes off the gacaran weight until the delivery date.
     */
    fun deliveredKgThrough(sale: Sale, settings: FinanceSettings, date: LocalDate): BigDecimal =
        if (sale.date.isAfter(date)) BigDecimal.ZERO
        else saleKg(sale, settings) - if ((sale.gacaranDeliveryDate ?: sale.date).isAfter(date)) {
            sale.gacaranBundles * settings.kgPerBundle
        } else BigDecimal.ZERO

    /**
     * A recorded paidAmount always wins. Without one, a "Lunas" status (any case) counts as fully
     * paid and any other status as unpaid.
     */
    fun salePaid(sale: Sale, settings: FinanceSettings): BigDecimal =
        sale.paidAmount
            ?: if (sale.status.equals("Lunas", ignoreCase = true)) saleTotal(sale, settings)
            else BigDecimal.ZERO

    /**
     * Overpayment is clamped to zero, so this never returns a negative amount.
     */
    fun saleOutstanding(sale: Sale, settings: FinanceSettings): BigDecimal =
        (saleTotal(sale, settings) - salePaid(sale, settings)).max(BigDecimal.ZERO)

    /**
     * Only harvest entries dated exactly on the given day are summed; an empty match gives zero.
     */
    fun dailyHarvestBundles(book: FinanceBook, date: LocalDate): BigDecimal =
        book.dailyHarvests.filter { it.date == date }.fold(BigDecimal.ZERO) { total, item -> total + item.bundles }

    fun dailyAllocatedBundles(book: FinanceBook, date: LocalDate): BigDecimal =
        RetailInventory.allocatedOn(book, date)

    fun dailyRemainingBundles(book: FinanceBook, date: LocalDate): BigDecimal =
        RetailInventory.freeStockThrough(book, date)

    fun feedTotal(feed: FeedPurchase): BigDecimal = feed.quantity * feed.unitPrice

    /**
     * Gives eggs × 100 / population, so 850 eggs from 1000 birds gives 85. It returns null when
     * the population is zero.
     */
    fun productionHdp(production: Production): BigDecimal? =
        BigDecimal.valueOf(production.eggs.toLong()).multiply(HUNDRED).ratio(BigDecimal.valueOf(production.population.toLong()))

    /**
     * Null means the balance cannot be known: a PARTIAL or UNKNOWN status with no paidAmount. A
     * zero amount returns zero before the status is checked, and a recorded paidAmount overrides
     * the status.
     */
    fun debtOutstanding(debt: Debt): BigDecimal? {
        if (debt.amount.signum() == 0) return BigDecimal.ZERO
        if (debt.paidAmount != null) return debt.amount - debt.paidAmount
        return when (debt.status) {
            DebtStatus.PAID -> BigDecimal.ZERO
            DebtStatus.OPEN -> debt.amount
            DebtStatus.PARTIAL, DebtStatus.UNKNOWN -> null
        }
    }

    /**
     * With no month, both bounds are null and the report covers the whole book. Otherwise the
     * window runs from the 1st of the month up to, but not including, the 1st of the next month.
     */
    fun report(book: FinanceBook, month: YearMonth? = null): FinanceReport {
        val start = month?.atDay(1)
        val end = month?.plusMonths(1)?.atDay(1)
        return reportInRange(book, start, end, month)
    }

    /** Report for a single day, using that day's farm HDP. */
    fun dailyReport(book: FinanceBook, date: LocalDate): FinanceReport =
        reportInRange(
            book,
            date,
            date.plusDays(1),
            YearMonth.from(date),
            dailyHdp = FarmHdpCalculator.daily(book, date),
        )

    /**
     * Uses the same overhead rule as the reports, limited to cash-outs on that date. Employee cost
     * is accrued from the date to itself, with the end capped at today.
     */
    internal fun dailyOverheadCost(book: FinanceBook, date: LocalDate): BigDecimal =
        overheadCost(
            book.cashOut.filter { it.date == date },
            EmployeeCosts.accrued(book.employment, date, minOf(date, LocalDate.now())),
        )

    // Overhead cash-outs not linked to an employee payment, plus accrued employee cost.
    private fun overheadCost(cashOut: List<CashEntry>, accruedEmployeeCost: BigDecimal): BigDecimal =
        cashOut
            .filter { entry ->
                hppOverheadCategories.any { it.equals(entry.category, ignoreCase = true) } &&
                    EmployeeCashLedger.linkedPaymentId(entry.id) == null
            }
            .total { it.amount } + accruedEmployeeCost

    /**
     * Start is inclusive and end exclusive; a null bound does not restrict that side.
     */
    private fun inPeriod(start: LocalDate?, end: LocalDate?, date: LocalDate): Boolean =
        (start == null || !date.isBefore(start)) && (end == null || date.isBefore(end))

    /** True for dates before the exclusive end, or for any date when there is no end. */
    private fun throughPeriod(end: LocalDate?, date: LocalDate): Boolean = end == null || date.isBefore(end)

    /**
     * Builds every report figure from one window. Flow and cost totals use only entries inside
     * [start, end), while stock, opening cash and employee payables are cumulative up to the
     * window.
     */
    private fun reportInRange(
        book: FinanceBook,
        start: LocalDate?,
        end: LocalDate?,
        month: YearMonth?,
        dailyHdp: FarmHdpDay? = null,
    ): FinanceReport {
        val sales = book.sales.filter { inPeriod(start, end, it.date) }
        val cashIn = book.cashIn.filter { inPeriod(start, end, it.date) }
        val cashOut = book.cashOut.filter { inPeriod(start, end, it.date) }
        val feed = book.feedPurchases.filter { inPeriod(start, end, it.date) }
        // Productions that are coop performance records are left out of production totals here and
        // in the stock figure.
        val production =
            book.productions.filter { !it.isCoopPerformance() && inPeriod(start, end, it.date) }
        val salesKg = sales.total { saleKg(it, book.settings) }
        val salesRevenue = sales.total { saleTotal(it, book.settings) }
        // Purchased feed is reported, but hppCost uses consumedFeedCost instead of it.
        val feedCost = feed.total(::feedTotal)
        // Feed counts as cost when consumed: manual consumptions plus daily-log consumptions.
        val consumedFeedCost = book.feeding.consumptions
            .filter { inPeriod(start, end, it.date) }
            .total { it.cost }
            .add(book.feeding.dailyConsumptions.filter { inPeriod(start, end, it.date) }.total { it.cost })
        // end is exclusive, so the last accrued day is end − 1. An open end accrues through today,
        // and future periods are also capped at today.
        val accrualEnd = end?.minusDays(1) ?: LocalDate.now()
        val accruedEmployeeCost = EmployeeCosts.accrued(
            book.employment,
            start,
            minOf(accrualEnd, LocalDate.now()),
        )
        val overhead = overheadCost(cashOut, accruedEmployeeCost)
        // These Gaji cash-outs are already inside overhead. employeeCost adds them to the accrued
        // cost so that salary paid outside the employee ledger is still counted.
        val unlinkedSalaryCashOut = cashOut
            .filter {
                it.category.equals("Gaji", ignoreCase = true) &&
                    EmployeeCashLedger.linkedPaymentId(it.id) == null
            }
            .total { it.amount }
        val employeeCost = accruedEmployeeCost + unlinkedSalaryCashOut
        // Computed over all employment without the window, and added to both payable totals below.
        val employeesPayable = EmployeeCosts.outstanding(book.employment)

        // HPP per kg divides the cost by sold kg, not produced kg. A cost of 5,000,000 over 1,000
        // kg sold gives 5,000; with no sales it is null.
        val hppCost = consumedFeedCost + overhead
        val hpp = hppCost.ratio(salesKg)
        val sellingPrice = salesRevenue.ratio(salesKg)
        val grossProfit = salesRevenue - hppCost
        val cashInTotal = cashIn.total { it.amount }
        val cashOutTotal = cashOut.total { it.amount }
        // Cash movements before start are added to the initial balance. With no start, the filters
        // match nothing and the opening cash is just the initial balance.
        val openingCash = book.settings.initialCashBalance +
            book.cashIn.filter { start != null && it.date.isBefore(start) }.total { it.amount } -
            book.cashOut.filter { start != null && it.date.isBefore(start) }.total { it.amount }
        val productionKg = production.total { it.weightKg }
        // A daily report uses its single HDP row; other reports ask FarmHdpCalculator for every
        // row in the window.
        val hdpRows = dailyHdp?.let { listOf(it) }
            ?: FarmHdpCalculator.report(book, start, end)
        val eggs = hdpRows.total { it.eggs?.toBigDecimal() ?: BigDecimal.ZERO }
        // Only rows with both eggs and population feed hdpPercent, so days without a population do
        // not lower it. The egg total still counts every row.
        val hdpRowsWithPopulation = hdpRows.filter { it.eggs != null && it.population != null }
        val populatedDaysEggs = hdpRowsWithPopulation.total { requireNotNull(it.eggs).toBigDecimal() }
        val populationDays = hdpRowsWithPopulation.total { requireNotNull(it.population).toBigDecimal() }
        // Stock is cumulative up to the end, ignoring start. Sales subtract only kilograms
        // delivered by end − 1, so undelivered gacaran weight stays in stock. With no end, full
        // saleKg is subtracted. Daily harvest bundles are converted at kgPerBundle and added.
        val recordedStockKg = book.settings.initialStockKg +
            book.productions.filter { !it.isCoopPerformance() && throughPeriod(end, it.date) }.total { it.weightKg } -
            book.sales.filter { throughPeriod(end, it.date) }.total {
                if (end == null) saleKg(it, book.settings) else deliveredKgThrough(it, book.settings, end.minusDays(1))
            } +
            book.dailyHarvests.filter { throughPeriod(end, it.date) }.total { it.bundles * book.settings.kgPerBundle }

        // Debts with direction UNKNOWN are in neither total; they are only counted in
        // unclassifiedDebtCount.
        val receivable = debtTotals(book.debts.filter { it.direction == DebtDirection.RECEIVABLE })
        val payable = debtTotals(book.debts.filter { it.direction == DebtDirection.PAYABLE })

        // The egg count is capped at Int.MAX_VALUE before toInt so it cannot wrap. payableOutstanding
        // stays null while any payable is uncertain.
        return FinanceReport(
            month = month,
            salesKg = salesKg,
            salesBundles = sales.total { it.bundles },
            salesRevenue = salesRevenue,
            productionKg = productionKg,
            productionEggs = eggs.min(BigDecimal.valueOf(Int.MAX_VALUE.toLong())).toInt(),
            productionFeedKg = production.total { it.feedKg },
            mortality = production.sumOf { it.mortality },
            hdpPercent = populatedDaysEggs.multiply(HUNDRED).ratio(populationDays),
            stockKg = recordedStockKg,
            feedCost = feedCost,
            overheadCost = overhead,
            hppCost = hppCost,
            hppPerKg = hpp,
            sellingPricePerKg = sellingPrice,
            marginPerKg = if (sellingPrice != null && hpp != null) sellingPrice - hpp else null,
            grossProfit = grossProfit,
            marginPercent = grossProfit.multiply(HUNDRED).ratio(salesRevenue),
            cashIn = cashInTotal,
            cashOut = cashOutTotal,
            openingCash = openingCash,
            closingCash = openingCash + cashInTotal - cashOutTotal,
            receivableOutstanding = receivable.completeTotal,
            payableOutstanding = payable.completeTotal?.plus(employeesPayable),
            knownReceivableOutstanding = receivable.knownTotal,
            knownPayableOutstanding = payable.knownTotal + employeesPayable,
            receivableUncertainCount = receivable.uncertainCount,
            payableUncertainCount = payable.uncertainCount,
            unclassifiedDebtCount = book.debts.count { it.direction == DebtDirection.UNKNOWN },
            employeeCost = employeeCost,
            employeePayableOutstanding = employeesPayable,
            consumedFeedCost = consumedFeedCost,
            farmHdp = dailyHdp,
        )
    }

    /**
     * Builds twelve full reports, each filtering the whole book again. Months with no activity
     * still appear, with zero totals and null ratios.
     */
    fun monthlySeries(book: FinanceBook, year: Int): List<MonthlyMetrics> =
        (1..12).map { m ->
            val month = YearMonth.of(year, m)
            report(book, month).let {
                MonthlyMetrics(
                    month = month,
                    salesRevenue = it.salesRevenue,
                    cashIn = it.cashIn,
                    cashOut = it.cashOut,
                    hppPerKg = it.hppPerKg,
                    sellingPricePerKg = it.sellingPricePerKg,
                    marginPerKg = it.marginPerKg,
                    grossProfit = it.grossProfit,
                    salesKg = it.salesKg,
                    productionKg = it.productionKg,
                )
            }
        }

    /** Every date with recorded activity, newest first. */
    fun availableDates(book: FinanceBook): List<LocalDate> =
        (
            book.sales.map { it.date } +
                book.cashIn.map { it.date } +
                book.cashOut.map { it.date } +
                book.feedPurchases.map { it.date } +
                book.feeding.consumptions.map { it.date } +
                book.feeding.mixes.map { it.date } +
                book.feeding.dailyConsumptions.map { it.date } +
                book.productions.map { it.date } +
                book.debts.map { it.date } +
                book.dailyHarvests.map { it.date } +
                book.employment.employees.flatMap { employee ->
                    employee.salaries.map { it.effectiveFrom } +
                        employee.attendance.map { it.date } +
                        employee.deductions.map { it.date }
                }
            ).distinct().sortedDescending()

    /**
     * If any record is dated after today, the newest such date is returned instead of today.
     */
    fun openingDate(book: FinanceBook, today: LocalDate): LocalDate =
        maxOf(today, availableDates(book).firstOrNull() ?: today)

    /**
     * distinct keeps the first occurrence, so months stay newest first.
     */
    fun availableMonths(book: FinanceBook): List<YearMonth> =
        availableDates(book).map { YearMonth.from(it) }.distinct()

    /**
     * completeTotal becomes null as soon as one debt is uncertain, while knownTotal still sums the
     * debts that are known.
     */
    private data class DebtTotals(val knownTotal: BigDecimal, val uncertainCount: Int) {
        val completeTotal: BigDecimal? get() = knownTotal.takeIf { uncertainCount == 0 }
    }

    /**
     * Debts whose balance is unknown are counted, not summed; an empty list gives zero and zero.
     */
    private fun debtTotals(debts: List<Debt>): DebtTotals {
        val outstanding = debts.map(::debtOutstanding)
        return DebtTotals(
            outstanding.filterNotNull().fold(BigDecimal.ZERO) { total, item -> total + item },
            outstanding.count { it == null },
        )
    }

    /**
     * Folds from zero, so an empty list totals zero.
     */
    private fun <T> List<T>.total(value: (T) -> BigDecimal): BigDecimal =
        fold(BigDecimal.ZERO) { sum, item -> sum + value(item) }

    /**
     * Returns null instead of throwing on a zero denominator. Results are rounded HALF_UP to 12
     * decimal places with trailing zeros removed, so 10 / 3 gives 3.333333333333 and 10 / 4 gives
     * 2.5.
     */
    private fun BigDecimal.ratio(denominator: BigDecimal): BigDecimal? =
        if (denominator.signum() == 0) null
        else divide(denominator, 12, RoundingMode.HALF_UP).stripTrailingZeros()
}
