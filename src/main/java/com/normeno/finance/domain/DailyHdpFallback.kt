package com.normeno.finance.domain

/**
 * Drops HDP-only entries for dates that already have a detailed production
 * record (with population or eggs), so the HDP-only entry only serves as a fallback.
 */
fun List<Production>.withDailyHdpFallback(): List<Production> {
    // Non-HDP records with zero population and zero eggs don't count, so that date keeps its
    // HDP-only entry.
    val detailedDates = this
        .filter { !it.isHdpOnly && (it.population > 0 || it.eggs > 0) }
        .map { it.date }
        .toSet()
    return filterNot { it.isHdpOnly && it.date in detailedDates }
}
