/*
 * Lists the feed ingredients, each with its display label.
 */
package com.normeno.finance.domain

enum class FeedIngredient(val label: String) {
    CONCENTRATE("Konsentrat"),
    CORN("Jagung"),
    BRAN("Katul"),
    PREMIX("Premix")
}
