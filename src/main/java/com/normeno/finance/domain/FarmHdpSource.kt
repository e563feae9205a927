package com.normeno.finance.domain

/** Sumber angka HDP harian. */
enum class FarmHdpSource {
    FARM_ACTUAL,
    COOP_RECORDS,
    FARM_HARVEST,
    /**
     * Legacy days are never farm-wide and never allow population overrides.
     */
    LEGACY_PRODUCTION
}
