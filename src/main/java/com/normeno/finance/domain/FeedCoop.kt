/*
 * Holds a coop code, rejecting on creation any code outside the pattern.
 */
package com.normeno.finance.domain

data class FeedCoop(val code: String, val active: Boolean = true) {
    init {
        require(Regex("[A-Z0-9][A-Z0-9_-]{0,15}").matches(code)) {
            "Kode kandang harus 1–16 huruf kapital, angka, tanda - atau _."
        }
    }
}
