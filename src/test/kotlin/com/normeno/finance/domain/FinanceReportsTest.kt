/*
 * Checks FinanceCalculator's daily and debt reports, financialPeriodReport for a week and a month,
 * and MonthlyRecaps, all on the shared SmallBook. The figures trace back to a 10-bundle sale on 4
 * March and a 4-bundle sale on 5 March. They also use 500,000 cash in during February, 3,000,000
 * in on 4 March, 200,000 and 1,000,000 cash out, and 12 and 6 bundles harvested.
 */
package com.normeno.finance.domain

import com.normeno.finance.domain.SmallBook.MAR3
import com.normeno.finance.domain.SmallBook.MAR4
import com.normeno.finance.domain.SmallBook.MAR5
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth

class FinanceReportsTest {
    private val book = SmallBook.book()

    @Test
    fun dailyReportGivesTheDaysSalesCashCostAndHdp() {
        // Closing cash is the 1,500,000 opening plus 3,000,000 in less 200,000 out, which is
        // 4,300,000. HPP cost is 500,000 of feed plus 200,000 of overhead, and 700,000 over the
        // 150 kg sold gives about 4,666.67 a kg.
        val day = FinanceCalculator.dailyReport(book, MAR4)
        assertAmount("150", day.salesKg) // 10 bundles × 15 kg
        assertAmount("3000000", day.salesRevenue)
        assertAmount("1500000", day.openingCash) // 1,000,000 initial + 500,000 in February
        assertAmount("4300000", day.closingCash)
        assertAmount("500000", day.consumedFeedCost) // 100 kg corn × 5,000
        assertAmount("200000", day.overheadCost) // Listrik only
        assertAmount("700000", day.hppCost)
        assertAmount("4666.666666666667", day.hppPerKg)
        assertAmount("2300000", day.grossProfit)
        assertAmount("30", day.stockKg) // 180 kg harvested − 150 kg delivered
        // 12 bundles × 15 kg = 180 kg ≈ 3,000 eggs over 4,000 birds
        assertEquals(3000, day.productionEggs)
        assertAmount("75", day.hdpPercent)
        assertEquals(FarmHdpSource.FARM_HARVEST, day.farmHdp?.source)
    }

    @Test
    fun weeklyAndMonthlyPeriodReportsSumTheirDailyPoints() {
        // The week starts on Monday 3 March. Sales are 3,000,000 on the 4th plus 4 × 15 kg ×
        // 21,000 = 1,260,000 on the 5th, and closing cash is 1,500,000 + 3,000,000 − 1,200,000 =
        // 3,300,000.
        val week = financialPeriodReport(book, MAR5, ReportPeriod.WEEK)
        assertEquals(MAR3, week.start)
        assertEquals(7, week.points.size)
        assertAmount("4260000", week.sales)
        assertAmount("3000000", week.cashIn)
        assertAmount("1200000", week.cashOut)
        assertAmount("1500000", week.openingCash)
        assertAmount("3300000", week.closingCash)
        assertAmount("3000000", week.cashInByDate[MAR4])
        // A day without cash still has an entry in the map, with a zero amount.
        assertAmount("0", week.cashInByDate[MAR3])
        assertAmount("1000000", week.cashOutByDate[MAR5])
        assertAmount("500000", week.feedCost)

        val month = financialPeriodReport(book, MAR5, ReportPeriod.MONTH)
        // The month covers all 31 days of March; indexFor is zero-based, so 5 March is at 4.
        assertEquals(31, month.pointDates.size)
        assertEquals(LocalDate.of(2025, 3, 31), month.end)
        assertEquals(4, month.indexFor(MAR5))
        assertAmount("4260000", month.sales)
        assertAmount("3300000", month.closingCash)
    }

    @Test
    fun monthlyRecapSumsTheMonth() {
        // Sales and closing cash equal the week's because all March activity falls on the 4th and
        // 5th. The other figures fit March's 1,200,000 cash out: 4,260,000 − 1,200,000 = 3,060,000
        // and 1,200,000 / 270 kg ≈ 4,444.44.
        val recap = MonthlyRecaps.create(book, YearMonth.of(2025, 3))
        assertAmount("4260000", recap.salesRevenue)
        assertAmount("210", recap.salesKg)
        assertAmount("270", recap.productionKg) // 18 harvested bundles × 15 kg
        assertEquals(2, recap.productionDays)
        assertEquals(listOf("Pakan", "Listrik"), recap.cashExpenses.map { it.label })
        assertAmount("1500000", recap.openingCash)
        assertAmount("3300000", recap.closingCash)
        assertAmount("1260000", recap.outstandingNow) // Hendra has not paid
        assertAmount("3060000", recap.result)
        assertAmount("4444.444444444444", recap.hppPerKg)
        assertEquals(1, recap.unlinkedFeedPurchases)
        assertTrue(recap.isProvisional)
        assertTrue(recap.hasActivity)
    }

    @Test
    fun uncertainDebtsLeaveTheirTotalOpenButKnownPartsCount() {
        // Covers one case each: a plain payable, a PARTIAL payable with no paid amount, a PAID
        // receivable with 300 paid, a debt of UNKNOWN direction, and a zero receivable of UNKNOWN
        // status.
        val debts = listOf(
            Debt("d1", MAR3, "Toko", DebtDirection.PAYABLE, d("1000000")),
            Debt("d2", MAR3, "Fajar", DebtDirection.PAYABLE, d("400000"), status = DebtStatus.PARTIAL),
            Debt("d3", MAR3, "Rina", DebtDirection.RECEIVABLE, d("1000"), paidAmount = d("300"), status = DebtStatus.PAID),
            Debt("d4", MAR3, "?", DebtDirection.UNKNOWN, d("5")),
            Debt("d5", MAR3, "Nol", DebtDirection.RECEIVABLE, d("0"), status = DebtStatus.UNKNOWN),
        )
        val report = FinanceCalculator.report(book.copy(debts = debts), YearMonth.of(2025, 3))
        // The PARTIAL payable with no paid amount leaves the payable total null, while the known
        // payable still counts its 1,000,000.
        assertNull(report.payableOutstanding)
        assertAmount("1000000", report.knownPayableOutstanding)
        assertEquals(1, report.payableUncertainCount)
        // An explicit paid amount outranks the PAID status; a zero debt is settled.
        assertAmount("700", report.receivableOutstanding)
        assertEquals(0, report.receivableUncertainCount)
        assertEquals(1, report.unclassifiedDebtCount)
        // Two uncertain debts in all: the PARTIAL payable and the unclassified one; the zero debt
        // is not among them.
        assertEquals(2, report.uncertainDebtCount)
    }
}
