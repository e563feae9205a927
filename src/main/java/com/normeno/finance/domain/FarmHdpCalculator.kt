/*
 * Works out a farm-wide HDP day for a date from a FinanceBook by picking one egg count and one
 * flock population, and writes manual corrections back into a copy of the book. daily chooses the
 * egg count by priority from several sources. A manual HDP-only record may then replace that
 * count. report runs daily over every date found in the book. save calls daily first to check what
 * may be overridden, then returns an updated copy.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.util.Locale

object FarmHdpCalculator {
    /**
     * Coop labels that mark a production row as covering the whole farm, matched after trimming
     * and lowercasing with Locale.ROOT.
     */
    private val FARM_NAMES = setOf(
        "keseluruhan", "semua", "semua kandang", "seluruh kandang", "total", "total kandang", "total semua kandang"
    )

    /**
     * Builds the coop rows for the date itself; the internal overload lets callers pass rows they
     * already computed.
     */
    fun daily(book: FinanceBook, date: LocalDate): FarmHdpDay =
        daily(book, date, CoopPerformanceCalculator.observations(book, date))

    internal fun daily(
        book: FinanceBook,
        date: LocalDate,
        coops: List<CoopPerformanceRow>
    ): FarmHdpDay {
        // Coop performance rows are dropped here, so coop data enters only through the coops list.
        val records = book.productions.filter { it.date == date && !it.isCoopPerformance() }
        // Only the first HDP-only record with a countable egg figure is used as the manual value.
        val manual = records.firstOrNull { it.isHdpOnly && it.hasEggCount() }
        val legacyFarmRecords = records.filter { !it.isHdpOnly && it.isFarmAggregate() }
        // singleOrNull means two whole-farm records on one day give no actual count.
        val legacyFarmActual = legacyFarmRecords.singleOrNull()?.takeIf { it.hasEggCount() }
        val legacyRecords = records.filter { !it.isHdpOnly && !it.isFarmAggregate() && it.hasEggCount() }
        val coopCount = completeCoopCount(coops)
        val wholeFarmHarvests = book.dailyHarvests.filter { it.date == date }
        // Harvest bundles take precedence over the weight of a single whole-farm record. For
        // example, 3 + 2 bundles at 15 kg per bundle give 75 kg.
        val wholeFarmWeight = when {
            wholeFarmHarvests.isNotEmpty() -> wholeFarmHarvests
                .fold(BigDecimal.ZERO) { sum, harvest -> sum.add(harvest.bundles) }
                .multiply(book.settings.kgPerBundle)
            else -> legacyFarmRecords.singleOrNull()?.weightKg?.takeIf { it.signum() > 0 }
        }
        val harvestCount = wholeFarmWeight
            ?.let { weight -> CoopPerformanceCalculator.estimateEggs(weight)?.let { Count(it, true, FarmHdpSource.FARM_HARVEST) } }
        val legacyCount = if (legacyRecords.isNotEmpty()) {
            Count(legacyRecords.sumOf { it.eggs.toLong() }, false, FarmHdpSource.LEGACY_PRODUCTION)
        } else null
        // Priority is a single whole-farm record, then a complete coop count, then the egg
        // estimate from harvest weight, then summed per-coop rows.
        val automatic = legacyFarmActual?.let { Count(it.eggs.toLong(), false, FarmHdpSource.FARM_ACTUAL) }
            ?: coopCount ?: harvestCount ?: legacyCount
        val automaticActual = automatic?.source == FarmHdpSource.FARM_ACTUAL
        val automaticLegacy = automatic?.source == FarmHdpSource.LEGACY_PRODUCTION
        // A manual count may replace only coop or harvest counts, or fill a missing count.
        val canOverrideEggs = !automaticActual && !automaticLegacy
        val count = if (manual != null && canOverrideEggs) {
            Count(manual.eggs.toLong(), false, FarmHdpSource.FARM_ACTUAL)
        } else automatic
        val population = when {
            // If any legacy row lacks a positive population, the population is null and there is
            // no fallback to other sources.
            count?.source == FarmHdpSource.LEGACY_PRODUCTION -> legacyRecords
                .takeIf { rows -> rows.all { it.population > 0 } }
                ?.let { Population(date, it.sumOf { row -> row.population.toLong() }) }
            else -> latestFarmPopulation(book, date, coops)
        }
        return FarmHdpDay(
            date = date,
            population = population?.value,
            populationDate = population?.date,
            eggs = count?.eggs,
            eggsEstimated = count?.estimated ?: false,
            source = count?.source,
            actualEggs = manual?.takeIf { canOverrideEggs }?.eggs,
            canOverrideEggs = canOverrideEggs
        )
    }

    /**
     * endExclusive excludes its own date. Each distinct date is recomputed in full by daily.
     */
    fun report(book: FinanceBook, start: LocalDate?, endExclusive: LocalDate?): List<FarmHdpDay> =
        sequenceOf(
            book.productions.asSequence().map { it.date },
            book.dailyHarvests.asSequence().map { it.date },
            book.feeding.coopHarvests.asSequence().map { it.date }
        ).flatten()
            .filter { start == null || it >= start }
            .filter { endExclusive == null || it < endExclusive }
            .distinct()
            .sorted()
            .map { daily(book, it) }
            .toList()

    fun save(book: FinanceBook, date: LocalDate, population: Int, actualEggs: Int?): FinanceBook {
        require(population > 0) { "Populasi ayam harus lebih dari nol." }
        require(actualEggs == null || actualEggs >= 0) { "Jumlah telur tidak boleh negatif." }
        val existing = daily(book, date)
        // Validation runs against the day as it is computed now, before anything is written.
        require(existing.canOverridePopulation) { "Populasi mengikuti catatan produksi tanggal ini." }
        require(actualEggs == null || existing.canOverrideEggs) {
            "Jumlah telur aktual mengikuti catatan produksi tanggal ini."
        }
        // The id is fixed per date, so saving again replaces the earlier manual record.
        val id = Production.dailyHdpId(date)
        val manual = actualEggs?.let {
            Production(id, date, "Keseluruhan", population, 0, it, BigDecimal.ZERO, BigDecimal.ZERO)
        }
        // The old record is removed before adding, so passing a null actualEggs deletes an earlier
        // manual record.
        val productions = if (existing.canOverrideEggs) {
            book.productions.filterNot { it.id == id } + listOfNotNull(manual)
        } else book.productions
        // With a new manual record and no population entry for the date, the map stays unchanged.
        val populations = if (manual != null && date !in book.feeding.populations) book.feeding.populations else book.feeding.populations + (date to population)
        return book.copy(productions = productions, feeding = book.feeding.copy(populations = populations))
    }

    private fun completeCoopCount(coops: List<CoopPerformanceRow>): Count? {
        // Only a full set of coop egg figures counts for the farm.
        if (coops.isEmpty() || coops.any { it.eggs == null }) return null
        // longValueExact throws on a fraction or a value beyond Long range; that case yields no
        // coop count instead of rounding.
        val eggs = try {
            summedCoopEggs(coops).longValueExact()
        } catch (e: ArithmeticException) {
            return null
        }
        // The total counts as estimated if any single coop figure was estimated.
        return Count(eggs, coops.any { it.eggsEstimated }, FarmHdpSource.COOP_RECORDS)
    }

    private fun latestFarmPopulation(
        book: FinanceBook,
        date: LocalDate,
        coops: List<CoopPerformanceRow>
    ): Population? {
        val explicit = book.feeding.populations.entries
            .filter { it.key <= date }
            .maxByOrNull { it.key }
            ?.let { Population(it.key, it.value.toLong()) }
        // A later date wins. On the same date, a whole-farm record outranks an HDP-only one,
        // because !isHdpOnly is true for it and the max is taken.
        val recorded = book.productions.asSequence()
            .filter { it.date <= date && it.population > 0 && !it.isCoopPerformance() &&
                    (it.isHdpOnly || it.isFarmAggregate()) }
            .maxWithOrNull(
                compareBy<Production> { it.date }
                    .thenBy { !it.isHdpOnly }
            )
            ?.let { Population(it.date, it.population.toLong()) }
        // Applies only when every coop has both a population and its date. The sum is dated by the
        // earliest coop date.
        val complete = coops.takeIf { rows -> rows.isNotEmpty() && rows.all { it.population != null && it.populationDate != null } }
            ?.let { rows -> Population(rows.minOf { requireNotNull(it.populationDate) }, rows.sumOf { requireNotNull(it.population).toLong() }) }
        // The newest date wins. On a tie, maxByOrNull keeps the first, so explicit beats recorded,
        // which beats complete.
        return listOfNotNull(explicit, recorded, complete).maxByOrNull { it.date }
    }

    /**
     * A zero-egg row still counts if it has a population and zero weight, so a recorded zero is
     * kept.
     */
    private fun Production.hasEggCount(): Boolean =
        !eggsEstimated && (eggs > 0 || (population > 0 && weightKg.signum() == 0))

    private fun Production.isFarmAggregate(): Boolean =
        coop.trim().lowercase(Locale.ROOT) in FARM_NAMES

    private data class Count(val eggs: Long, val estimated: Boolean, val source: FarmHdpSource)
    private data class Population(val date: LocalDate, val value: Long)
}
