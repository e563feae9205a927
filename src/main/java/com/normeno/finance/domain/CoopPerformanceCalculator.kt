/*
 * Builds daily per-coop performance rows from a finance book, rolls them up into farm metrics, and
 * writes per-coop population and production entries back into the book. observations matches
 * production records to registered coop codes, inherits population from earlier days, and chooses
 * between recorded egg counts and weight-based estimates. summary shares overhead cost by
 * population and aggregates HDP, cost per egg kg and feed-to-egg ratio. The save methods validate
 * input, replace the record whose id comes from performanceId, and may also store a feed
 * consumption through FeedingCalculator, returning a book built with copy.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

object CoopPerformanceCalculator {
    val MIN_HDP_PERCENT = BigDecimal("80")
    val MAX_FCR = BigDecimal("2.30")

    /**
     * Inactive coops appear only when they have feed, a harvest or a production entry on the date.
     * Rows are sorted by coop code.
     */
    internal fun observations(book: FinanceBook, date: LocalDate): List<CoopPerformanceRow> {
        val coops = book.feeding.coops
        val registered = coops.map { it.code }.toSet()
        // Only entries up to the date that pass isRecorded are kept. Entries whose coop name maps
        // to no registered code are dropped.
        val productionsByCode = book.productions
            .asSequence()
            .filter { it.date <= date && it.isRecorded() }
            .mapNotNull { production -> registeredCode(production.coop, registered)?.let { it to production } }
            .groupBy({ it.first }, { it.second })
        val feedByCode = book.feeding.dailyConsumptions
            .filter { it.date == date }
            .groupBy { it.coopCode }
        val harvestByCode = book.feeding.coopHarvests
            .filter { it.date == date }
            .associateBy { it.coopCode }
        return coops
            .filter { it.active ||
                feedByCode.containsKey(it.code) ||
                harvestByCode.containsKey(it.code) ||
                productionsByCode[it.code].orEmpty().any { production -> production.date == date }
            }
            .sortedBy { it.code }
            .map { coop ->
            val productions = productionsByCode[coop.code].orEmpty()
            // Only one same-day entry is used: the one with the performance id, otherwise the
            // day's single entry.
            val production = productions.entryOn(date, coop.code)
            // Most recent earlier day with a positive population for this coop.
            val inherited = productions
                .filter { it.date < date }
                .groupBy { it.date }
                .entries
                .sortedByDescending { it.key }
                .asSequence()
                .mapNotNull { (historyDate, entries) -> entries.entryOn(historyDate, coop.code) }
                .firstOrNull { it.population > 0 }
            // A same-day entry with zero population falls back to the inherited one, and
            // populationDate tells which day supplied the figure.
            val populationProduction = production?.takeIf { it.population > 0 } ?: inherited
            val harvest = harvestByCode[coop.code]
            val harvestWeight = harvest?.eggWeight(book.settings)
            val eggKg = eggWeight(production, harvestWeight)
            // An estimated count is ignored. A zero count is dropped when a positive weight
            // exists, so eggs 0 with 3 kg gives null here.
            val recordedEggs = production
                ?.takeUnless(Production::eggsEstimated)
                ?.eggs
                ?.takeIf { it != 0 || eggKg == null || eggKg.signum() != 1 }
                ?.toLong()
            // Eggs are estimated from weight only when no usable count was recorded.
            val estimatedEggs = if (
                production != null &&
                !production.eggsEstimated &&
                (production.isCoopPerformance() || recordedEggs != null)
            ) {
                // A non-estimated coop performance entry never gets an estimate, even when its
                // count was dropped above.
                null
            } else {
                // estimateEggs yields null for a negative weight or a count that is not an exact
                // Long.
                eggKg?.let(::estimateEggs)
            }
            val consumptions = feedByCode[coop.code].orEmpty()
            // Per-coop consumptions take priority. Otherwise the entry's own feed weight is used
            // only when positive, else null.
            val feedKg = consumptions
                .takeIf { it.isNotEmpty() }
                ?.fold(BigDecimal.ZERO) { total, item -> total.add(item.weightKg) }
                ?: production?.feedKg?.takeIf { it.signum() > 0 }
            // Feed cost comes only from recorded consumptions, so rows fed from the entry's own
            // weight have a null cost and drop out of HPP.
            CoopPerformanceRow(
                coopCode = coop.code,
                active = coop.active,
                entry = production,
                population = populationProduction?.population?.toLong(),
                populationDate = populationProduction?.date,
                eggs = recordedEggs ?: estimatedEggs,
                eggsEstimated = estimatedEggs != null,
                eggKg = eggKg,
                harvestKg = harvestWeight,
                feedKg = feedKg,
                usesRecordedFeed = consumptions.isNotEmpty(),
                feedSacks = consumptions
                    .takeIf { it.isNotEmpty() }
                    ?.fold(BigDecimal.ZERO) { total, item -> total.add(item.sacks) }
                    ?: feedKg?.divide(KG_PER_SACK),
                feedCost = consumptions
                    .takeIf { it.isNotEmpty() }
                    ?.fold(BigDecimal.ZERO) { total, item -> total.add(item.cost) },
            )
        }
    }

    fun summary(book: FinanceBook, date: LocalDate): CoopPerformanceSummary {
        val baseRows = observations(book, date)
        val overheadCost = FinanceCalculator.dailyOverheadCost(book, date)
        // A total is used only when every row has a population and the sum is positive. Otherwise
        // a nonzero overhead cannot be shared.
        val totalPopulation = baseRows.takeIf { rows -> rows.all { it.population != null } }
            ?.sumOf { it.population!! }
            ?.takeIf { it > 0 }
        // Overhead is shared between coops by population.
        val rows = baseRows.map { row ->
            val share = when {
                // A zero overhead gives every row a zero share, so productionCost equals feedCost.
                overheadCost.signum() == 0 -> BigDecimal.ZERO
                // With overhead 300 and populations 1000 and 2000, the shares are 100 and 200,
                // computed at 16 decimals.
                totalPopulation != null ->
                    overheadCost.multiply(BigDecimal.valueOf(row.population!!))
                        .divide(BigDecimal.valueOf(totalPopulation), 16, RoundingMode.HALF_UP)
                else -> null
            }
            // This is null when either the feed cost or the overhead share is missing.
            val productionCost = row.feedCost?.let { share?.plus(it) }
            row.copy(productionCost = productionCost)
        }
        // Only rows that have both a population and an egg count take part in HDP.
        val hdpRows = rows.filter { it.population != null && it.eggs != null }
        val totalEggs = summedCoopEggs(hdpRows)
        val totalHdpPopulation = hdpRows.sumOf { it.population!! }
        val everyRowHasHdp = hdpRows.size == rows.size
        val coopHdp = hdp(totalEggs, totalHdpPopulation)
        // A farm-wide result with a percent overrides the coop-based HDP.
        val farmHdpResult = FarmHdpCalculator.daily(book, date, baseRows)
            .takeIf { it.isFarmWide && it.hdpPercent != null }
        // This is true when the farm figure rests on a different basis: a source other than coop
        // records, some row lacking HDP data, or a different population. It is false when no farm
        // result is used.
        val totalHdpFromFarm = farmHdpResult?.let {
            it.source != FarmHdpSource.COOP_RECORDS || !everyRowHasHdp || it.population != totalHdpPopulation
        } ?: false
        val fcrRows = rows.filter { it.eggKg != null && it.feedKg != null }
        val allHppRows = rows.filter { it.eggKg != null && it.feedCost != null }
        // When every row has egg weight and feed cost, the whole overhead is added once. For feed
        // costs 50 and 70 with overhead 30, the cost is 150. Otherwise only rows with
        // productionCost count, since each already holds its share.
        val overheadIsAllocated = allHppRows.size == rows.size
        val hppRows = if (overheadIsAllocated) {
            allHppRows
        } else {
            allHppRows.filter { it.productionCost != null }
        }
        val totalHppCost = hppRows.fold(BigDecimal.ZERO) { total, row ->
            total.add(if (overheadIsAllocated) row.feedCost!! else row.productionCost!!)
        }.let { if (overheadIsAllocated) overheadCost.add(it) else it }
        // The first trailing flag is set when the date has consumption not tied to a coop. The
        // last flag reports estimated eggs from the farm result when one is used.
        return CoopPerformanceSummary(
            date,
            rows,
            CoopPerformanceMetrics(
                farmHdpResult?.hdpPercent ?: coopHdp,
                ratio(totalHppCost, hppRows.fold(BigDecimal.ZERO) { total, row -> total.add(row.eggKg!!) }),
                ratio(
                    fcrRows.fold(BigDecimal.ZERO) { total, row -> total.add(row.feedKg!!) },
                    fcrRows.fold(BigDecimal.ZERO) { total, row -> total.add(row.eggKg!!) },
                ),
            ),
            hdpRows.size,
            hppRows.size,
            fcrRows.size,
            book.feeding.dailyConsumptions.any { it.date == date && it.coopCode == null } ||
                book.feeding.consumptions.any { it.date == date },
            totalHdpFromFarm,
            farmHdpResult?.eggsEstimated ?: hdpRows.any { it.eggsEstimated },
        )
    }

    /**
     * Throws for an unknown coop, an inactive coop with no entry on the date, or a non-positive
     * population.
     */
    fun savePopulation(book: FinanceBook, date: LocalDate, coopCode: String, population: Int): FinanceBook {
        val coop = book.feeding.coops.firstOrNull { it.code == coopCode }
            ?: throw IllegalArgumentException("Kandang belum terdaftar.")
        val production = findProduction(book, date, coopCode)
        require(coop.active || production != null) {
            "Kandang $coopCode sedang nonaktif."
        }
        require(population > 0) { "Populasi ayam harus lebih dari nol." }
        val updated = if (production == null) {
            val recordId = performanceId(date, coopCode)
            // Any stored record with the same id is removed first, so the new placeholder does not
            // duplicate an id that findProduction skipped.
            book.productions.filterNot { it.id == recordId } +
                Production(
                    id = recordId,
                    date = date,
                    coop = coopCode,
                    population = population,
                    mortality = 0,
                    eggs = 0,
                    weightKg = BigDecimal.ZERO,
                    feedKg = BigDecimal.ZERO,
                    eggsEstimated = true,
                )
        } else {
            // Only the population changes. The found entry keeps its own id, which may differ from
            // the performance id.
            book.productions.map {
                if (it.id == production.id) it.copy(population = population) else it
            }
        }
        return book.copy(productions = updated)
    }

    /**
     * Inactive coops can only be edited when they already have an entry on the date.
     */
    fun saveProduction(
        book: FinanceBook,
        date: LocalDate,
        coopCode: String,
        population: Int,
        eggs: Int?,
        eggKg: BigDecimal?,
        feedSacks: BigDecimal? = null,
    ): FinanceBook {
        val coop = book.feeding.coops.firstOrNull { it.code == coopCode }
            ?: throw IllegalArgumentException("Kandang belum terdaftar.")
        val recordId = performanceId(date, coopCode)
        val existing = findProduction(book, date, coopCode)
        require(coop.active || existing != null) {
            "Kandang $coopCode sedang nonaktif."
        }
        require(population > 0) { "Populasi ayam harus lebih dari nol." }
        // A zero weight with no count means zero eggs. A missing count with a missing or positive
        // weight stays null and is stored as 0 with eggsEstimated set.
        val recordedEggs = eggs ?: if (eggKg?.signum() == 0) 0 else null
        require(recordedEggs == null || recordedEggs >= 0) { "Jumlah telur tidak boleh negatif." }
        // Zero eggs are refused while a positive harvest weight exists for this coop and date.
        require(
            recordedEggs == null || recordedEggs != 0 || book.feeding.coopHarvests.none {
                it.date == date && it.coopCode == coopCode && it.eggWeight(book.settings).signum() > 0
            },
        ) { "Perolehan telur kandang sudah tercatat. Periksa perolehan sebelum mengisi 0 butir." }
        if (eggKg != null) {
            require(
                eggKg.signum() >= 0 &&
                    eggKg < DECIMAL_LIMIT &&
                    eggKg.stripTrailingZeros().scale() <= 4,
            ) { "Berat telur harus angka nonnegatif dengan maksimal 12 digit dan 4 desimal." }
            // Count and weight must agree on zero: 0 eggs with 1.5 kg, or 10 eggs with 0 kg,
            // fails.
            require(eggs == null || (eggs == 0) == (eggKg.signum() == 0)) {
                "Berat telur harus sesuai dengan jumlah butir."
            }
        }
        // This is false when no sack count is given.
        val sackPrecisionIsValid = feedSacks?.stripTrailingZeros()?.scale()?.let { it <= 4 } == true
        val feedWeightKg = feedSacks?.multiply(KG_PER_SACK)
        // An unchanged feed weight is accepted even when the sack count has more decimals.
        require(
            feedSacks == null ||
                (
                    feedSacks.signum() > 0 &&
                        feedSacks < DECIMAL_LIMIT &&
                        (sackPrecisionIsValid || feedWeightKg?.let { existing?.feedKg?.compareTo(it) } == 0)
                    ),
        ) { "Jumlah sak harus lebih dari nol dengan maksimal 12 digit dan 4 desimal." }
        val existingFeed = book.feeding.dailyConsumptions.any { it.date == date && it.coopCode == coopCode }
        // A consumption is created only when the coop has none on the date, the coop is active and
        // the sack precision is valid. When latestMix returns null, the feed stays on the
        // production record.
        val requestedFeedMix = feedSacks
            ?.takeIf { !existingFeed && coop.active && sackPrecisionIsValid }
            ?.let { FeedingCalculator.latestMix(book, date) }
        // Feed stored as a consumption leaves zero on the record. With no sacks given, earlier
        // feed is kept only from an entry that is not a coop performance record.
        val chosenFeedKg = when {
            existingFeed -> BigDecimal.ZERO
            requestedFeedMix != null -> BigDecimal.ZERO
            feedWeightKg == null -> existing?.takeUnless(Production::isCoopPerformance)?.feedKg ?: BigDecimal.ZERO
            else -> feedWeightKg
        }
        // Mortality and notes carry over from the existing entry.
        val recordedProduction = Production(
            id = recordId,
            date = date,
            coop = coopCode,
            population = population,
            mortality = existing?.mortality ?: 0,
            eggs = recordedEggs ?: 0,
            weightKg = eggKg ?: BigDecimal.ZERO,
            feedKg = chosenFeedKg,
            notes = existing?.notes ?: "",
            eggsEstimated = recordedEggs == null,
        )
        // The record under recordId is replaced, and the consumption is saved afterwards under the
        // same id.
        return book.copy(
            productions = book.productions.filterNot { it.id == recordId } + recordedProduction,
        ).let { updatedBook ->
            if (requestedFeedMix == null) {
                updatedBook
            } else {
                FeedingCalculator.saveConsumption(
                    updatedBook,
                    FeedDailyConsumption(
                        id = recordId,
                        date = date,
                        sacks = requireNotNull(feedSacks),
                        mix = requestedFeedMix,
                        coopCode = coopCode,
                    ),
                )
            }
        }
    }

    /**
     * Negative weights give null. longValueExact throws on a fraction or overflow, and runCatching
     * turns that into null.
     */
    fun estimateEggs(weightKg: BigDecimal): Long? = weightKg
        .takeIf { it.signum() >= 0 }
        ?.let { runCatching { estimatedCount(it).longValueExact() }.getOrNull() }

    /**
     * Returns the recorded entry for the coop on the date, matched through name normalisation.
     */
    private fun findProduction(book: FinanceBook, date: LocalDate, coopCode: String): Production? {
        val registered = book.feeding.coops.map { it.code }.toSet()
        return book.productions.filter {
            it.date == date &&
                it.isRecorded() &&
                registeredCode(it.coop, registered) == coopCode
        }.entryOn(date, coopCode)
    }

    /**
     * The name is trimmed, uppercased and stripped of its first prefix match, then retried with
     * spaces removed, so " a 1 " can match A1 when no prefix applies.
     */
    private fun registeredCode(name: String, registered: Set<String>): String? {
        val unprefixed = COOP_NAME_PREFIX.replaceFirst(name.trim().uppercase(), "")
        if (unprefixed in registered) return unprefixed
        val compact = SPACES.replace(unprefixed, "")
        return compact.takeIf { it in registered }
    }

    /**
     * Performance records count only with a positive population. HDP-only records never count, and
     * other records count when any quantity is positive.
     */
    private fun Production.isRecorded(): Boolean = when {
        isCoopPerformance() -> population > 0
        isHdpOnly -> false
        else -> population > 0 || eggs > 0 || weightKg.signum() > 0 || feedKg.signum() > 0
    }

    /**
     * This returns null when several entries share the date and none has the performance id.
     */
    private fun List<Production>.entryOn(date: LocalDate, coopCode: String): Production? =
        filter { it.date == date }
            .let { entries -> entries.firstOrNull { it.id == performanceId(date, coopCode) } ?: entries.singleOrNull() }

    /**
     * A positive entry weight wins, then a positive harvest weight. A recorded zero count gives
     * zero kg.
     */
    private fun eggWeight(entry: Production?, harvestWeight: BigDecimal?): BigDecimal? = when {
        entry?.weightKg?.signum() == 1 -> entry.weightKg
        harvestWeight?.signum() == 1 -> harvestWeight
        entry != null && !entry.eggsEstimated && entry.eggs == 0 -> BigDecimal.ZERO
        // The result is zero only when the harvest weight is exactly zero and the entry is missing
        // or estimated. Every other remaining case gives null.
        entry?.let { !it.eggsEstimated } == true || harvestWeight == null || harvestWeight.signum() != 0 -> null
        else -> BigDecimal.ZERO
    }

    /**
     * The id is the prefix, then the ISO date, a colon and the coop code, so there is one
     * performance id per coop per day.
     */
    private fun performanceId(date: LocalDate, coopCode: String): String =
        "$PERFORMANCE_PREFIX$date:$coopCode"
}
