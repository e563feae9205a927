/*
 * Defines the default update feed URL and builds feed URLs from a server base.
 */
package com.normeno.finance.update

internal const val UPDATE_FEED_URL =
    "https://updates.example/updates/latest.json"

internal fun updateFeedUrl(baseUrl: String): String =
    "${baseUrl.trim().trimEnd('/')}/updates/latest.json"
