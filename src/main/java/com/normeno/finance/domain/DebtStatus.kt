/*
 * Maps source status text to a repayment state. Several labels lead to each state, and anything
 * else yields UNKNOWN instead of failing.
 */
package com.normeno.finance.domain

enum class DebtStatus {
    OPEN,
    PARTIAL,
    PAID,
    UNKNOWN;

    companion object {
        /**
         * Matching is exact on the whole normalised text, so "lunas sebagian" gives PARTIAL, not
         * PAID.
         */
        fun fromSource(value: String): DebtStatus =
            when (value.trim().lowercase()) {
                "lunas", "paid" -> PAID
                "sebagian", "cicilan", "lunas sebagian", "partial" -> PARTIAL
                "belum", "belum lunas", "jatuh tempo", "open", "unpaid" -> OPEN
                else -> UNKNOWN
            }
    }
}
