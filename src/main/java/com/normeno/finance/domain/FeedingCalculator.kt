/*
 * Pure functions that take a FinanceBook and return an updated copy, covering legacy consumption
 * rows, per-coop daily rows, coops, feed mixes and the ingredient price card. Each save filters
 * out the matching id and appends, so saving is an upsert and moves that record to the end of its
 * list. summaryForDay builds one day's totals from rows already filtered to that date. summary,
 * history and report feed it those rows, and trend folds report days into daily or monthly points.
 * Nothing is stored here, so callers must keep the returned book.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object FeedingCalculator {
    /**
     * Replace or insert one daily feed record. The coop code, when given, must be
     * registered.
     */
    fun saveConsumption(book: FinanceBook, entry: FeedDailyConsumption): FinanceBook {
        // A null coop code skips every check, so rows without a coop can always be saved.
        entry.coopCode?.let { code ->
            val coop = book.feeding.coops.firstOrNull { it.code == code }
            require(coop != null) { "Kandang belum terdaftar." }
            // Preserve/correct historical records even after deactivation, but
            // prevent new rows in an inactive coop.
            val existing = book.feeding.dailyConsumptions.firstOrNull { it.id == entry.id }
            // If a row with this id already exists on the same coop and date, it can be re-saved
            // while the coop is inactive. Moving a row into an inactive coop, or to another date
            // there, fails. When no row exists, null == code is false, so only an active coop
            // passes.
            require(coop.active || existing?.coopCode == code && existing?.date == entry.date) {
                "Kandang $code sedang nonaktif."
            }
        }
        // filterNot followed by + works as an upsert. Duplicate ids collapse to the new entry.
        return book.copy(feeding = book.feeding.copy(
            dailyConsumptions = book.feeding.dailyConsumptions
                .filterNot { it.id == entry.id } + entry
        ))
    }

    fun addCoop(book: FinanceBook, code: String): FinanceBook {
        // The code is trimmed and uppercased, so " a1 " is stored as "A1". The duplicate check
        // compares that normalized value.
        val coop = FeedCoop(code.trim().uppercase())
        require(book.feeding.coops.none { it.code == coop.code }) { "Kandang ${coop.code} sudah terdaftar." }
        return book.copy(feeding = book.feeding.copy(coops = book.feeding.coops + coop))
    }

    fun setCoopActive(book: FinanceBook, code: String, active: Boolean): FinanceBook {
        // The code is matched exactly here, without trimming or uppercasing, so the caller must
        // pass the stored form.
        require(book.feeding.coops.any { it.code == code }) { "Kandang belum terdaftar." }
        return book.copy(feeding = book.feeding.copy(
            coops = book.feeding.coops.map {
                if (it.code == code) it.copy(active = active) else it
            }
        ))
    }

    /**
     * An unknown id leaves the list unchanged and does not fail.
     */
    fun deleteConsumption(book: FinanceBook, id: String): FinanceBook =
        book.copy(feeding = book.feeding.copy(
            dailyConsumptions = book.feeding.dailyConsumptions.filterNot { it.id == id }
        ))

    /**
     * Picks the newest mix dated on or before date. Because maxByOrNull keeps the first maximum
     * and the list is reversed, a date tie goes to the mix added last.
     */
    fun latestMix(book: FinanceBook, date: LocalDate): FeedMix? =
        book.feeding.mixes.asReversed().filter { it.date <= date }.maxByOrNull { it.date }

    fun saveMix(book: FinanceBook, mix: FeedMix): FinanceBook {
        val previous = book.feeding.mixes.firstOrNull { it.id == mix.id }
        // This includes the stored version of the mix being edited, so moving an existing mix to
        // an earlier date compares against its own old date.
        val latestExisting = book.feeding.mixes.maxOfOrNull { it.date }
        // compareTo ignores scale, so 5000 and 5000.00 count as unchanged. A brand-new mix always
        // counts as a price change.
        val rawPriceChanged = previous == null ||
            previous.cornPrice.compareTo(mix.cornPrice) != 0 ||
            previous.concentratePrice.compareTo(mix.concentratePrice) != 0 ||
            previous.branPrice.compareTo(mix.branPrice) != 0

        // A mix only updates the current price card when it is not older than
        // the latest existing mix.
        val prices = if (rawPriceChanged && (latestExisting == null || mix.date >= latestExisting)) {
            // Map plus overwrites only the three ingredient keys. Any other price entries are
            // kept.
            book.feeding.prices + mapOf(
                FeedIngredient.CORN          to mix.cornPrice,
                FeedIngredient.CONCENTRATE   to mix.concentratePrice,
                FeedIngredient.BRAN          to mix.branPrice
            )
        } else book.feeding.prices

        return book.copy(feeding = book.feeding.copy(
            prices = prices,
            mixes = book.feeding.mixes.filterNot { it.id == mix.id } + mix
        ))
    }

    /**
     * Removing a mix leaves the price card as it is. Prices it set stay in place.
     */
    fun deleteMix(book: FinanceBook, id: String): FinanceBook = book.copy(
        feeding = book.feeding.copy(mixes = book.feeding.mixes.filterNot { it.id == id })
    )

    fun saveDay(book: FinanceBook, date: LocalDate, entries: List<FeedConsumption>): FinanceBook {
        // All rows for the date are replaced, so an empty list clears that day's legacy rows.
        require(entries.all { it.date == date }) { "Tanggal konsumsi harus sama dengan tanggal harian." }
        return book.copy(feeding = book.feeding.copy(
            consumptions = book.feeding.consumptions.filterNot { it.date == date } + entries
        ))
    }

    /**
     * Returns null for a zero or negative denominator. Otherwise it returns 8 decimal places,
     * rounded HALF_UP, e.g. 10 / 3 = 3.33333333.
     */
    private fun ratio(numerator: BigDecimal, denominator: BigDecimal): BigDecimal? =
        if (denominator.signum() > 0) {
            numerator.divide(denominator, 8, RoundingMode.HALF_UP)
        } else null

    fun summary(book: FinanceBook, date: LocalDate): FeedingSummary = summaryForDay(
        book = book,
        date = date,
        entries = book.feeding.consumptions.filter { it.date == date },
        mixes = book.feeding.mixes.filter { it.date == date },
        productions = book.productions.filter { it.date == date },
        dailyHarvests = book.dailyHarvests.filter { it.date == date },
        dailyConsumptions = book.feeding.dailyConsumptions.filter { it.date == date }
    )

    private fun summaryForDay(
        book: FinanceBook,
        date: LocalDate,
        entries: List<FeedConsumption>,
        mixes: List<FeedMix>,
        productions: List<Production>,
        dailyHarvests: List<DailyHarvest>,
        dailyConsumptions: List<FeedDailyConsumption>
    ): FeedingSummary {
        val feed = book.feeding
        // Legacy rows and per-coop daily rows are both counted.
        val totalKg = entries.fold(BigDecimal.ZERO) { acc, row -> acc + row.weightKg } +
            dailyConsumptions.fold(BigDecimal.ZERO) { acc, row -> acc + row.weightKg }
        val totalCost = entries.fold(BigDecimal.ZERO) { acc, row -> acc + row.cost } +
            dailyConsumptions.fold(BigDecimal.ZERO) { acc, row -> acc + row.cost }
        // Coop-performance productions are left out of both the population fallback and the egg
        // weight.
        val financialProductions = productions.filterNot { it.isCoopPerformance() }
        val directPopulation = feed.populations[date]?.toLong()
        // Population comes from the first source that has a value: the stored figure for the date,
        // then FarmHdpCalculator, then the summed production populations. The last source counts
        // only when it is positive, and if none has a value the population stays null.
        val population = directPopulation
            ?: FarmHdpCalculator.daily(book, date).population
            ?: financialProductions.withDailyHdpFallback().sumOf { it.population.toLong() }.takeIf { it > 0L }
        val harvestKg = dailyHarvests.fold(BigDecimal.ZERO) { acc, harvest ->
            acc + harvest.bundles.multiply(book.settings.kgPerBundle)
        }
        val eggKg = financialProductions.fold(BigDecimal.ZERO) { acc, production -> acc + production.weightKg }
        // Any harvest row for the date takes precedence, even one with zero bundles. For example,
        // 3 bundles × 15 kg per bundle = 45 kg, and production weights are ignored.
        val eggOutputKg = if (dailyHarvests.isNotEmpty()) harvestKg else eggKg
        return FeedingSummary(
            date = date,
            entries = entries,
            totalKg = totalKg,
            totalCost = totalCost,
            equivalentSacks = ratio(totalKg, feed.kgPerSack)!!,
            averagePricePerKg = ratio(totalCost, totalKg),
            population = population,
            gramsPerBird = population?.let { ratio(totalKg * BigDecimal("1000"), it.toBigDecimal()) },
            productionKg = eggOutputKg,
            costPerEggKg = ratio(totalCost, eggOutputKg),
            mixes = mixes,
            dailyConsumptions = dailyConsumptions,
            activeCoopCodes = feed.coops.filter { it.active }.map { it.code }
        )
    }

    fun report(book: FinanceBook, anchor: LocalDate, period: ReportPeriod? = ReportPeriod.MONTH): FeedingReport {
        // A null period means no date bounds. The default is the month around anchor.
        val range = period?.let { it.start(anchor) to it.end(anchor) }
        val start = range?.first
        val end = range?.second
        val consByDate = book.feeding.consumptions.groupBy { it.date }
        val mixesByDate = book.feeding.mixes.groupBy { it.date }
        val dailyConsByDate = book.feeding.dailyConsumptions.groupBy { it.date }
        val productionsByDate = book.productions.groupBy { it.date }
        val harvestsByDate = book.dailyHarvests.groupBy { it.date }
        // Only days with legacy rows, mixes or per-coop rows get a summary. Days that have only
        // production or harvest data are skipped.
        val dates = (consByDate.keys + mixesByDate.keys + dailyConsByDate.keys)
            .filter { (start == null || it >= start) && (end == null || it <= end) }
            .sortedDescending()
        // Days are listed newest first, in the sorted order of dates.
        val days = dates.map { date ->
            summaryForDay(
                book = book,
                date = date,
                entries = consByDate[date].orEmpty(),
                mixes = mixesByDate[date].orEmpty(),
                productions = productionsByDate[date].orEmpty(),
                dailyHarvests = harvestsByDate[date].orEmpty(),
                dailyConsumptions = dailyConsByDate[date].orEmpty()
            )
        }
        return FeedingReport(start, end, days)
    }

    private fun trendPoint(date: LocalDate, rows: List<FeedingSummary>): FeedingTrendPoint {
        // A day with mixes but no consumption rows still yields a point with null cost and price.
        val hasInput = rows.any { it.entries.isNotEmpty() || it.dailyConsumptions.isNotEmpty() }
        if (!hasInput) return FeedingTrendPoint(date, null, null)
        val cost = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.totalCost }
        val kg = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.totalKg }
        // The average price is total cost over total kg, so heavier days weigh more than a plain
        // mean of daily prices.
        return FeedingTrendPoint(date, cost, ratio(cost, kg))
    }

    /** Monthly points for a year or an unbounded report, daily points otherwise. */
    fun trend(report: FeedingReport, period: ReportPeriod?): List<FeedingTrendPoint> {
        // Year and unbounded reports group days by the first day of their month.
        if (period == null || period == ReportPeriod.YEAR) {
            val grouped = report.days.groupBy { it.date.withDayOfMonth(1) }
            val months = if (period == ReportPeriod.YEAR) {
                (0L..11L).map { requireNotNull(report.start).plusMonths(it) }
            } else grouped.keys.sorted()
            return months.map { month ->
                trendPoint(month, grouped[month].orEmpty())
            }
        }

        val daily = report.days.associateBy { it.date }
        val start = requireNotNull(report.start)
        // The range includes both ends: start on the 1st and end on the 7th gives between = 6, so
        // there are 7 points. Missing days get null points.
        val length = ChronoUnit.DAYS.between(start, requireNotNull(report.end))
        return (0L..length).map { offset ->
            val date = start.plusDays(offset)
            trendPoint(date, listOfNotNull(daily[date]))
        }
    }

    /** Summaries for the seven days up to and including [through], newest first. */
    fun history(book: FinanceBook, through: LocalDate): List<FeedingSummary> =
        (0L..6).map { summary(book, through.minusDays(it)) }

    /**
     * Legacy rows are saved by id without coop or date checks.
     */
    fun save(book: FinanceBook, entry: FeedConsumption): FinanceBook =
        book.copy(feeding = book.feeding.copy(
            consumptions = book.feeding.consumptions.filterNot { it.id == entry.id } + entry
        ))

    /**
     * An unknown id leaves the book unchanged.
     */
    fun delete(book: FinanceBook, id: String): FinanceBook =
        book.copy(feeding = book.feeding.copy(consumptions = book.feeding.consumptions.filterNot { it.id == id }))
}
