/*
 * Copies a prepared PNG to the URI chosen in the picker and reports either success or the error
 * message. The temporary source file and pending path are dropped and preparing is cleared in
 * every outcome.
 */
package com.normeno.finance.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun saveInvoiceImage(
    source: File,
    uri: Uri,
    context: Context,
    messageState: MutableState<String?>,
    errorState: MutableState<String?>,
    pendingPathState: MutableState<String?>,
    preparingState: MutableState<Boolean>
) {
    preparingState.value = true
    try {
        writeInvoiceImage(context, source, uri)
        messageState.value = "Invoice PNG berhasil disimpan."
    } catch (error: Exception) {
        // Rethrown so that cancellation is not reported as a save error.
        if (error is CancellationException) throw error
        errorState.value = error.message ?: "PNG belum dapat disimpan."
    } finally {
        source.delete()
        pendingPathState.value = null
        preparingState.value = false
    }
}
