/*
 * Renders the invoice to a PNG off the main thread and records the file's path. It then opens the
 * save picker, suggesting the invoice number as the file name. Preparing is cleared on every exit.
 */
package com.normeno.finance.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.normeno.finance.domain.SaleInvoice

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun capturePng(
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    invoice: SaleInvoice,
    context: Context,
    pendingPathState: MutableState<String?>,
    errorState: MutableState<String?>,
    preparingState: MutableState<Boolean>
) {
    try {
        val snapshot = exportInvoiceSnapshot(context, invoice)
        pendingPathState.value = snapshot.absolutePath
        saveImage.launch("${invoice.number}.png")
    } catch (error: Exception) {
        // Rethrown so that cancellation stops the coroutine instead of being shown as an error.
        if (error is CancellationException) throw error
        pendingPathState.value?.let(::File)?.delete()
        pendingPathState.value = null
        errorState.value = error.message ?: "PNG belum dapat dibuat."
    } finally {
        preparingState.value = false
    }
}
