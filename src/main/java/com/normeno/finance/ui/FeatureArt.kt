/*
 * Maps each feature illustration to a drawable resource id, a display caption and its credit
 * fields, which callers read straight from the properties.
 */
package com.normeno.finance.ui

import com.normeno.finance.R

/**
 * Artwork sourced from Flaticon, with the author credit and source link
 * kept alongside each drawable.
 */
enum class FeatureArt(
    val drawable: Int,
    val label: String,
    val author: String,
    val source: String,
) {
    /**
     * Entries keep their declared order, so reordering them changes each ordinal and the order
     * that values() returns.
     */
    WALLET(R.drawable.flaticon_wallet, "Dompet", "artist_a", "https://www.flaticon.com/free-icon/wallet_8402360"),
    EGGS(R.drawable.flaticon_eggs, "Telur", "Magnific (Freepik)", "https://www.flaticon.com/free-icon/eggs_1475975"),
    FEED(R.drawable.flaticon_feed, "Pakan", "Artist B", "https://www.flaticon.com/free-icon/grain_1813620"),
    STORE(R.drawable.flaticon_store, "Eceran", "artist_c", "https://www.flaticon.com/free-icon/storefront_12516373"),
    INVOICE(R.drawable.flaticon_invoice, "Tagihan", "Artist D", "https://www.flaticon.com/free-icon/invoice_6026702"),
}
