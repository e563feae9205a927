/*
 * Tracks egg stock in bundles across the harvests, sales and retail allocations of a FinanceBook,
 * either in total or per egg type ("REGULAR" or "CREAM"). freeStockThrough is the core running
 * balance: harvests minus non-retail deliveries and retail allocations, where typed balances start
 * at the first harvest that records cream. carryoverInto and availableOn build single-day views on
 * top of that balance. validate checks each allocation, then requires the total and typed balances
 * to stay within bounds on every affected date, failing through require. Every call recomputes
 * from the book and keeps no state.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

object RetailInventory {
    /**
     * Delivery timing per sale comes from FinanceCalculator, and only sales whose channelLabel is
     * exactly "Bakul" count.
     */
    fun wholesaleOn(book: FinanceBook, date: LocalDate): BigDecimal =
        book.sales.filter { it.channelLabel == "Bakul" }
            .fold(BigDecimal.ZERO) { acc, sale -> acc + FinanceCalculator.deliveredBundlesOn(sale, date) }

    /**
     * Sums allocations of every egg type dated exactly on date.
     */
    fun retailOn(book: FinanceBook, date: LocalDate): BigDecimal =
        book.retailAllocations.filter { it.date == date }.fold(BigDecimal.ZERO) { acc, a -> acc + a.bundles }

    fun carryoverInto(
        book: FinanceBook,
        date: LocalDate,
        eggType: String? = null
    ): BigDecimal {
        // The first harvest carrying cream data marks where typed balances begin.
        val firstTypedDate = book.dailyHarvests
            .filter { it.wetanCreamBundles != null || it.creamBundles > BigDecimal.ZERO }
            .minOfOrNull { it.date }
        // Stock before the first typed day has no type split, so all of it carries into REGULAR
        // and CREAM starts at zero. For example, 30 untyped bundles left the day before carry as
        // REGULAR 30 and CREAM 0.
        if (eggType != null && firstTypedDate == date) {
            return if (eggType == "REGULAR") {
                freeStockThrough(book, date.minusDays(1))
            } else {
                BigDecimal.ZERO
            }
        }
        // Otherwise the carryover is the previous day's closing balance for the requested type, or
        // the total when the type is null.
        return freeStockThrough(book, date.minusDays(1), eggType)
    }

    fun availableOn(book: FinanceBook, date: LocalDate, eggType: String? = null): BigDecimal {
        val carried = carryoverInto(book, date, eggType)
        // Any eggType other than "CREAM" or "REGULAR", including null, sums total bundles.
        val harvested = book.dailyHarvests.filter { it.date == date }.fold(BigDecimal.ZERO) { acc, h ->
            acc + when (eggType) {
                "CREAM" -> h.creamBundles
                "REGULAR" -> h.regularBundles
                else -> h.bundles
            }
        }
        return carried + harvested
    }

    fun deliveredThrough(sale: Sale, date: LocalDate, eggType: String? = null): BigDecimal {
        if (eggType == null) return FinanceCalculator.deliveredBundlesThrough(sale, date)
        if (sale.date.isAfter(date)) return BigDecimal.ZERO
        // Bundles minus extraBundles are counted under the sale's own eggType. Example: 10
        // bundles, 2 extra, type CREAM and creamBundles 1 give cream = 1 + 8 = 9.
        val main = sale.bundles - sale.extraBundles
        val cream = sale.creamBundles + if (sale.eggType == "CREAM") main else BigDecimal.ZERO
        // gacaranBundles count as regular only once their delivery date is reached, or from the
        // sale date when no delivery date is set.
        val gacaran = if ((sale.gacaranDeliveryDate ?: sale.date).isAfter(date)) BigDecimal.ZERO else sale.gacaranBundles
        val regular = (if (sale.eggType == "REGULAR") main else BigDecimal.ZERO) + gacaran
        return if (eggType == "CREAM") cream else regular
    }

    /**
     * A null through counts every linked sale regardless of its date.
     */
    fun soldFrom(
        book: FinanceBook,
        allocationId: String,
        through: LocalDate? = null
    ): BigDecimal =
        book.sales.filter { it.retailAllocationId == allocationId && (through == null || !it.date.isAfter(through)) }
            .fold(BigDecimal.ZERO) { acc, sale -> acc + sale.bundles }

    /**
     * This can go negative, and validate rejects that case.
     */
    fun remaining(
        book: FinanceBook,
        allocation: RetailAllocation,
        through: LocalDate? = null
    ): BigDecimal = allocation.bundles - soldFrom(book, allocation.id, through)

    fun freeStockThrough(
        book: FinanceBook,
        date: LocalDate,
        eggType: String? = null
    ): BigDecimal {
        // Returns zero when no harvest falls on or before date.
        val firstHarvestDate = book.dailyHarvests.map { it.date }.filter { !it.isAfter(date) }.minOrNull()
            ?: return BigDecimal.ZERO
        // Typed balances begin at the first typed harvest on or before date, falling back to the
        // first harvest of any kind.
        val startDate = if (eggType != null) {
            book.dailyHarvests
                .filter { it.wetanCreamBundles != null || it.creamBundles > BigDecimal.ZERO }
                .map { it.date }
                .filter { !it.isAfter(date) }
                .minOrNull()
                ?: firstHarvestDate
        } else {
            firstHarvestDate
        }
        // REGULAR inherits the untyped balance from before the typed start, matching
        // carryoverInto, while CREAM begins at zero.
        val carried = if (eggType == "REGULAR" && startDate > firstHarvestDate) {
            freeStockThrough(book, startDate.minusDays(1))
        } else {
            BigDecimal.ZERO
        }
        val harvested = book.dailyHarvests
            .filter { !it.date.isBefore(startDate) && !it.date.isAfter(date) }
            .fold(BigDecimal.ZERO) { acc, h ->
            acc + when (eggType) {
                "CREAM" -> h.creamBundles
                "REGULAR" -> h.regularBundles
                else -> h.bundles
            }
        }
        // Non-retail sales delivered between the start date and the given date.
        val sold = book.sales
            .filter { it.retailAllocationId == null }
            .fold(BigDecimal.ZERO) { acc, sale ->
                acc + deliveredThrough(sale, date, eggType) - deliveredThrough(sale, startDate.minusDays(1), eggType)
            }
        // When a type is given, only allocations of that eggType are subtracted.
        val allocated = book.retailAllocations
            .filter { !it.date.isBefore(startDate) && !it.date.isAfter(date) && (eggType == null || it.eggType == eggType) }
            .fold(BigDecimal.ZERO) { acc, allocation -> acc + allocation.bundles }
        // Example: 5 carried + 20 harvested - 12 sold - 6 allocated leaves 7.
        return carried + harvested - sold - allocated
    }

    /**
     * Adds non-retail deliveries on date to the allocations made on date.
     */
    fun allocatedOn(book: FinanceBook, date: LocalDate): BigDecimal =
        book.sales
            .filter { it.retailAllocationId == null }
            .fold(BigDecimal.ZERO) { acc, sale -> acc + FinanceCalculator.deliveredBundlesOn(sale, date) } +
            book.retailAllocations
                .filter { it.date == date }
                .fold(BigDecimal.ZERO) { acc, allocation -> acc + allocation.bundles }

    fun validate(
        book: FinanceBook,
        from: LocalDate,
        previousBook: FinanceBook? = null
    ) {
        // Sales linked to an allocation must deliver none of the other type at any time
        // (LocalDate.MAX), none may be dated before the allocation, and together they must not
        // exceed its bundles.
        book.retailAllocations.forEach { allocation ->
            val sales = book.sales.filter { it.retailAllocationId == allocation.id }
            require(sales.all { sale ->
                deliveredThrough(sale, LocalDate.MAX, if (allocation.eggType == "CREAM") "REGULAR" else "CREAM").signum() == 0
            }) { "Jenis telur pembeli harus sesuai jatah eceran (${allocation.eggLabel})." }
            require(sales.none { it.date.isBefore(allocation.date) }) {
                "Tanggal penjualan eceran tidak boleh sebelum tanggal alokasi."
            }
            require(remaining(book, allocation) >= BigDecimal.ZERO) {
                "Pembagian eceran melebihi jatah ${allocation.bundles.toPlainString()} ikat."
            }
        }

        // Uses the latest date in the book, or from if the book is empty, so gacaran delivery
        // dates beyond it are dropped.
        val planningDate = (
            book.dailyHarvests.map { it.date } +
                book.sales.map { it.date } +
                book.retailAllocations.map { it.date }
            ).maxOrNull() ?: from
        // Collects the dates from from onward on which a balance can change.
        val affectedDates = (
            book.dailyHarvests.map { it.date } +
                book.sales.map { it.date } +
                book.retailAllocations.map { it.date } +
                book.sales.mapNotNull { it.gacaranDeliveryDate }.filterNot { it.isAfter(planningDate) }
            )
            .filter { !it.isBefore(from) }
            .distinct()
            .sorted()
        require(affectedDates.all { freeStockThrough(book, it) >= BigDecimal.ZERO }) {
            "Pembagian melebihi stok tersedia, termasuk sisa hari sebelumnya."
        }
        // A typed balance may be negative only down to the previous book's balance, and only when
        // the typed start date is unchanged. For example, old -3 with new -2 passes and new -4
        // fails. Without previousBook the floor is zero.
        listOf("REGULAR", "CREAM").forEach { eggType ->
            require(affectedDates.none { date ->
                val oldCarry = previousBook?.let { old ->
                    if (typedStart(date, old) == typedStart(date, book)) freeStockThrough(old, date, eggType).min(BigDecimal.ZERO) else BigDecimal.ZERO
                } ?: BigDecimal.ZERO
                freeStockThrough(book, date, eggType) < oldCarry
            }) {
                "Pembagian telur ${if (eggType == "CREAM") "cream" else "biasa"} melebihi stok jenis tersebut. Periksa perolehan dan sisa sebelumnya."
            }
        }
    }

    /**
     * Returns null when no typed harvest falls on or before date.
     */
    private fun typedStart(date: LocalDate, source: FinanceBook): LocalDate? =
        source.dailyHarvests
            .filter { it.wetanCreamBundles != null || it.creamBundles > BigDecimal.ZERO }
            .map { it.date }
            .filter { !it.isAfter(date) }
            .minOrNull()
}
