/*
 * Maps free-text source labels to a debt direction after trimming and lowercasing. Unmatched text,
 * including empty text, becomes UNKNOWN.
 */
package com.normeno.finance.domain

enum class DebtDirection {
    RECEIVABLE,
    PAYABLE,
    UNKNOWN;

    companion object {
        fun fromSource(value: String): DebtDirection =
            when (value.trim().lowercase()) {
                "piutang", "receivable" -> RECEIVABLE
                "hutang", "utang", "payable" -> PAYABLE
                else -> UNKNOWN
            }
    }
}
