/*
 * Keeps feed purchases and their cash-out entries in step inside a FinanceBook. Each cash entry is
 * linked to its purchase by an id made of a fixed prefix plus the purchase id. Saving and deleting
 * return a new book via copy, changing both lists together.
 */
package com.normeno.finance.domain

object FeedCashLedger {
    private const val PREFIX = "feed-purchase:"

    /**
     * Returns null for ids without the prefix, or with only blanks after it.
     */
    fun linkedPurchaseId(cashId: String): String? =
        cashId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { it.isNotBlank() }

    fun hasCashEntry(book: FinanceBook, purchaseId: String): Boolean =
        book.cashOut.any { linkedPurchaseId(it.id) == purchaseId }

    fun save(book: FinanceBook, purchase: FeedPurchase): FinanceBook {
        // Drops any earlier linked entry first, so saving the same purchase again replaces its
        // cash entry instead of duplicating it.
        val cashOut = book.cashOut.filterNot { linkedPurchaseId(it.id) == purchase.id }.toMutableList()
        cashOut.add(
            CashEntry(
                id = "$PREFIX${purchase.id}",
                date = purchase.date,
                category = "Pakan",
                description = buildString {
                    append("Pembelian ${purchase.name}")
                    if (purchase.supplier.isNotBlank()) append(" · ${purchase.supplier}")
                },
                amount = FinanceCalculator.feedTotal(purchase),
                method = purchase.method,
                account = purchase.account,
                status = "Lunas"
            )
        )
        // An existing purchase keeps its place in the list; a new one is appended.
        val purchases = if (book.feedPurchases.any { it.id == purchase.id }) {
            book.feedPurchases.map { if (it.id == purchase.id) purchase else it }
        } else {
            book.feedPurchases + purchase
        }
        return book.copy(cashOut = cashOut, feedPurchases = purchases)
    }

    fun delete(book: FinanceBook, purchaseId: String): FinanceBook =
        book.copy(
            feedPurchases = book.feedPurchases.filterNot { it.id == purchaseId },
            cashOut = book.cashOut.filterNot { linkedPurchaseId(it.id) == purchaseId }
        )
}
