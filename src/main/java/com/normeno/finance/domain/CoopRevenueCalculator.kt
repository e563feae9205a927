/*
 * Builds a one-day revenue summary per coop and adds, replaces or removes harvest entries in a
 * FinanceBook. summary filters harvests and daily feed to the given date. It then pairs each
 * selected coop with its harvest and feed, and pools feed without a coop together with legacy
 * consumptions into one unassigned cost. save and delete return a copied book built with copy.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

object CoopRevenueCalculator {
    /**
     * Rows cover active coops plus any coop that has a harvest, a feed record,
     * or an additionally requested code on the given date.
     */
    fun summary(
        book: FinanceBook,
        date: LocalDate,
        additionalCoopCodes: Set<String> = emptySet()
    ): CoopRevenueSummary {
        // associateBy keeps the last harvest per coop code, so if two harvests share a coop and
        // date, only the later one in the list reaches the row.
        val harvests = book.feeding.coopHarvests
            .filter { it.date == date }
            .associateBy { it.coopCode }
        val dailyFeed = book.feeding.dailyConsumptions.filter { it.date == date }
        val feedByCoop = dailyFeed.filter { it.coopCode != null }.groupBy { it.coopCode }
        val rows = book.feeding.coops
            .filter {
                it.active ||
                    it.code in harvests ||
                    it.code in feedByCoop ||
                    it.code in additionalCoopCodes
            }
            .map { coop ->
                CoopRevenue(
                    coop = coop,
                    harvest = harvests[coop.code],
                    consumptions = feedByCoop[coop.code].orEmpty(),
                    kgPerBundle = book.settings.kgPerBundle
                )
            }
        // Unassigned cost adds daily records with no coop to every legacy consumption on the date;
        // for example, costs 5 and 3 give 8.
        val unassignedDaily = dailyFeed.filter { it.coopCode == null }
        val unassignedLegacy = book.feeding.consumptions.filter { it.date == date }
        val unassignedFeed = unassignedDaily.fold(BigDecimal.ZERO) { total, consumption ->
            total.add(consumption.cost)
        }.add(unassignedLegacy.fold(BigDecimal.ZERO) { total, consumption -> total.add(consumption.cost) })
        return CoopRevenueSummary(
            date = date,
            rows = rows,
            unassignedFeedCost = unassignedFeed,
            salaryCost = EmployeeCosts.summary(book, date).total,
            hasUnassignedFeed = unassignedDaily.isNotEmpty() || unassignedLegacy.isNotEmpty()
        )
    }

    fun save(book: FinanceBook, entry: CoopHarvest): FinanceBook {
        // An unknown coop code throws before the active check runs.
        val coop = book.feeding.coops.firstOrNull { it.code == entry.coopCode }
            ?: throw IllegalArgumentException("Kandang belum terdaftar.")
        val previous = book.feeding.coopHarvests.firstOrNull { it.id == entry.id }
        // An inactive coop may still keep an existing harvest for the same coop and date.
        val wasExisting = previous != null && previous.coopCode == coop.code && previous.date == entry.date
        require(coop.active || wasExisting) { "Kandang ${coop.code} sedang nonaktif." }
        // Removing any entry with the same id and then appending makes an edited harvest move to
        // the end of the list.
        return book.copy(feeding = book.feeding.copy(coopHarvests = book.feeding.coopHarvests.filterNot { it.id == entry.id } + entry))
    }

    fun delete(book: FinanceBook, id: String): FinanceBook {
        return book.copy(feeding = book.feeding.copy(coopHarvests = book.feeding.coopHarvests.filterNot { it.id == id }))
    }
}
