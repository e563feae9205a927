package com.normeno.finance.data

const val DEFAULT_API_BASE_URL = "https://books.example"

private val LEGACY_DEFAULT_API_BASE_URLS = setOf(
    "https://legacy-one.example",
    "https://legacy-two.example",
)

/**
 * Null never matches; surrounding whitespace and trailing slashes are ignored.
 */
fun isLegacyDefaultApiBaseUrl(baseUrl: String?): Boolean =
    baseUrl?.trim()?.trimEnd('/') in LEGACY_DEFAULT_API_BASE_URLS
