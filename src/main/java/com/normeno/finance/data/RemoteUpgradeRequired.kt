package com.normeno.finance.data

/**
 * The server lacks a feature that the data being saved needs; the message says what to upgrade.
 */
class RemoteUpgradeRequired(
    message: String = "Perbarui API database agar data ini dapat disimpan.",
) : Exception(message)
