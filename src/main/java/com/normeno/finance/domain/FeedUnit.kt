/*
 * Lists the units feed can be counted in, with their display labels.
 */
package com.normeno.finance.domain

enum class FeedUnit(val label: String) {
    KG("kg"),
    SACK("sak")
}
