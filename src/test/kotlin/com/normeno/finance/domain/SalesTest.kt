/*
 * Checks sale totals and delivered weight when a sale has cream and gacaran bundles. It also
 * checks how SaleCashLedger keeps linked cash-in entries in step with a sale's paid amount, and
 * how SaleInvoices.combine merges one customer's sales into one invoice. Cash-in ids created by
 * the ledger map back to their sale through linkedSaleId.
 */
package com.normeno.finance.domain

import com.normeno.finance.domain.SmallBook.MAR4
import com.normeno.finance.domain.SmallBook.MAR5
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class SalesTest {
    private val settings = FinanceSettings()
    private val mar6 = LocalDate.of(2025, 3, 6)

    @Test
    fun creamIsPricedApartAndGacaranCountsFromDelivery() {
        val sale = Sale(
            "s1", MAR4, "Rahmat", d("10"), d("20000"), quantity = d("7"), creamBundles = d("2"),
            gacaranBundles = d("1"), gacaranDeliveryDate = mar6, creamPricePerKg = d("25000"),
        )
        // 8 bundles × 15 kg × 20,000 + 2 cream bundles × 15 kg × 25,000
        assertAmount("3150000", FinanceCalculator.saleTotal(sale, settings))
        assertAmount("0", FinanceCalculator.salePaid(sale, settings))
        // By 5 March only 9 bundles × 15 kg = 135 kg count; the gacaran bundle counts from its
        // delivery on the 6th, which gives 150.
        assertAmount("135", FinanceCalculator.deliveredKgThrough(sale, settings, MAR5))
        assertAmount("150", FinanceCalculator.deliveredKgThrough(sale, settings, mar6))
        // Main quantity plus extras must make up the total.
        assertThrows(IllegalArgumentException::class.java) { sale.copy(quantity = d("6")) }
    }

    @Test
    fun salePaymentsFollowLinkedCashIn() {
        val sale = Sale("s1", MAR4, "Rahmat", d("10"), d("20000"), paidAmount = d("1000000"))
        // The first save books the 1,000,000 paid on 4 March; marking the sale paid on the 5th
        // adds only the 2,000,000 still open of the 3,000,000 total.
        val partly = SaleCashLedger.save(FinanceBook(), sale, MAR4)
        val paid = SaleCashLedger.save(partly, SaleCashLedger.withPaymentStatus(sale, settings, true), MAR5)
        assertEquals(listOf("1000000", "2000000"), paid.cashIn.map { it.amount.toPlainString() })
        assertEquals("Lunas", paid.sales.single().status)
        // Lowering the payment takes the newest receipt off first.
        val lowered = SaleCashLedger.save(paid, sale.copy(paidAmount = d("500000")), mar6)
        // Lowering the paid amount to 500,000 drops the 5 March receipt and cuts the 4 March one
        // from 1,000,000 to 500,000.
        assertEquals(listOf(MAR4 to "500000"), lowered.cashIn.map { it.date to it.amount.toPlainString() })
        assertEquals("s1", SaleCashLedger.linkedSaleId(lowered.cashIn.single().id))
        // Deleting the sale also removes its linked cash-in entry.
        assertTrue(SaleCashLedger.delete(lowered, "s1").cashIn.isEmpty())
        // Payments recorded only as manual cash can't be reduced here, nor exceed the total.
        val manual = FinanceBook(sales = listOf(sale))
        assertThrows(IllegalArgumentException::class.java) { SaleCashLedger.save(manual, sale.copy(paidAmount = d("0")), MAR5) }
        // 3,000,001 is one more than the sale's 3,000,000 total.
        assertThrows(IllegalArgumentException::class.java) { SaleCashLedger.save(manual, sale.copy(paidAmount = d("3000001")), MAR5) }
    }

    @Test
    fun invoicesCombineOneCustomersSales() {
        val book = SmallBook.book()
        val first = book.sales[0]
        // The second sale differs in id, date, bundles and status, and in its customer name only
        // by case and spaces, which combine still treats as the same customer.
        val second = first.copy(id = "s3", date = MAR5, customer = " rahmat ", bundles = d("2"), status = "Belum Lunas")
        val invoice = SaleInvoices.combine(book, listOf(second, first))
        // The number carries 5 March, the later of the two sale dates.
        assertTrue(invoice.number.startsWith("INV-G-20250305-"))
        assertEquals("Sunrise Poultry", invoice.farm)
        assertEquals(2, invoice.orderCount)
        // Total is 3,000,000 plus 2 × 15 kg × 20,000 = 600,000; only the unpaid second sale is
        // outstanding.
        assertAmount("3600000", invoice.total)
        assertAmount("600000", invoice.outstanding)
        assertEquals("Sebagian", invoice.status)
        // Reversing the input order gives an equal invoice.
        assertEquals(invoice, SaleInvoices.combine(book, listOf(first, second)))
        // The book's own two sales belong to two customers, and a sale listed twice is also
        // refused.
        assertThrows(IllegalArgumentException::class.java) { SaleInvoices.combine(book, book.sales) }
        assertThrows(IllegalArgumentException::class.java) { SaleInvoices.combine(book, listOf(first, first)) }
    }
}
