/*
 * Keeps a FinanceBook's sales and its cash-in list in step. withPaymentStatus prepares a sale as
 * fully paid or unpaid. save compares the stored sale's paid amount with the new one, adds or
 * trims linked receipts by the difference, then stores the sale. delete drops a sale together with
 * its linked receipts. All linking relies only on the id prefix built here.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * Links sale payments to cash-in rows whose ids carry the sale id.
 *
 * Each payment row id has the form `sale-payment:<saleId>:<uuid>`, so different
 * sales can be paid independently even when dates or amounts are identical.
 * Cash rows that are not linked to a sale are left untouched.
 */
object SaleCashLedger {
    private const val PREFIX = "sale-payment:"

    /**
     * Returns the sale id between the prefix and the last colon, e.g. "sale-payment:S1:abc" gives
     * "S1"; other ids, or a blank sale id, give null.
     */
    fun linkedSaleId(cashId: String): String? =
        cashId.takeIf { it.startsWith(PREFIX) }
            ?.removePrefix(PREFIX)
            ?.substringBeforeLast(':')
            ?.takeIf(String::isNotBlank)

    /**
     * The trailing colon keeps sale "S1" from matching receipts of sale "S10".
     */
    private fun belongsTo(cash: CashEntry, saleId: String) = cash.id.startsWith("$PREFIX$saleId:")

    fun withPaymentStatus(sale: Sale, settings: FinanceSettings, paid: Boolean): Sale {
        // Paid is refused while items lack prices; unpaid resets paidAmount to zero.
        require(!(paid && FinanceCalculator.saleHasUnpricedItems(sale, settings))) {
            "Lengkapi harga telur biasa dan cream sebelum memilih Lunas."
        }
        return sale.copy(
            status = if (paid) "Lunas" else "Belum Lunas",
            paidAmount = if (paid) FinanceCalculator.saleTotal(sale, settings) else BigDecimal.ZERO,
        )
    }

    fun save(book: FinanceBook, sale: Sale, paidOn: LocalDate): FinanceBook {
        val existing = book.sales.firstOrNull { it.id == sale.id }
        val oldPaid = existing?.let { FinanceCalculator.salePaid(it, book.settings) } ?: BigDecimal.ZERO
        val newPaid = FinanceCalculator.salePaid(sale, book.settings)
        // Recording any nonzero payment needs a fully priced sale, and the paid amount may not
        // exceed the sale total.
        require(newPaid.signum() == 0 || !FinanceCalculator.saleHasUnpricedItems(sale, book.settings)) {
            "Lengkapi harga telur biasa dan cream sebelum mencatat pembayaran."
        }
        require(newPaid <= FinanceCalculator.saleTotal(sale, book.settings)) {
            "Pembayaran tidak boleh melebihi total penjualan."
        }
        val difference = newPaid - oldPaid
        // Linked receipts take the current customer name even when the paid amount is unchanged.
        val cashIn = book.cashIn.map { if (belongsTo(it, sale.id)) it.copy(description = "Pembayaran ${sale.customer}") else it }.toMutableList()
        when {
            // An increase adds one receipt for just the difference, e.g. paid going from 100 to
            // 150 adds 50 dated paidOn.
            difference > BigDecimal.ZERO -> cashIn += CashEntry(
                id = "$PREFIX${sale.id}:${UUID.randomUUID()}", date = paidOn, category = "Pendapatan Telur",
                description = "Pembayaran ${sale.customer}", amount = difference,
                method = sale.method, account = sale.account, status = "Lunas",
            )
            difference < BigDecimal.ZERO -> {
                // Reduce the newest linked receipts first until the decrease is covered.
                var remaining = -difference
                // Equal dates fall back to later list position first; e.g. same-day receipts 30
                // then 50 with a decrease of 60: the 50 is removed and the 30 becomes 20.
                cashIn.filter { belongsTo(it, sale.id) }
                    .sortedWith(compareByDescending<CashEntry> { it.date }.thenByDescending { item -> cashIn.indexOf(item) })
                    .forEach { received ->
                        if (remaining > BigDecimal.ZERO) {
                            val reduction = received.amount.min(remaining)
                            // Looked up again by id because earlier removals shift positions.
                            val index = cashIn.indexOfFirst { it.id == received.id }
                            if (reduction.compareTo(received.amount) == 0) cashIn.removeAt(index)
                            else cashIn[index] = received.copy(amount = received.amount - reduction)
                            remaining -= reduction
                        }
                    }
                // An uncovered decrease fails the whole save, leaving the passed book unchanged.
                require(remaining.signum() == 0) {
                    "Pembayaran lama dicatat terpisah di Kas masuk. Sesuaikan kas manual sebelum mengurangi pembayaran ini."
                }
            }
        }
        // A new sale is appended; an existing one is replaced in place.
        val sales = if (existing == null) book.sales + sale else book.sales.map { if (it.id == sale.id) sale else it }
        return book.copy(sales = sales, cashIn = cashIn)
    }

    fun delete(book: FinanceBook, saleId: String) = book.copy(
        sales = book.sales.filterNot { it.id == saleId },
        cashIn = book.cashIn.filterNot { belongsTo(it, saleId) },
    )
}
