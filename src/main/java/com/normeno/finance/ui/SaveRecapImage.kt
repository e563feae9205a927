/*
 * Copies an existing snapshot image to a chosen Uri on the IO dispatcher and reports success or
 * the error message through feedback. In every outcome, including cancellation, it deletes the
 * source file and clears the snapshot and exporting state.
 */
package com.normeno.finance.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.normeno.finance.invoice.InvoiceImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRecapImage(
    source: File,
    context: Context,
    uri: Uri,
    feedback: MutableState<String?>,
    snapshot: MutableState<File?>,
    exporting: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            InvoiceImage.saveTo(
                context = context,
                snapshot = source,
                destination = uri,
            )
        }
        feedback.value = "Gambar rekap berhasil disimpan."
    } catch (error: Exception) {
        // Rethrown so that cancellation is not shown as an error message; the finally block still
        // runs afterwards.
        if (error is CancellationException) throw error
        feedback.value = error.message ?: "Gambar belum dapat disimpan."
    } finally {
        // The temporary snapshot is dropped whether or not saving succeeded.
        source.delete()
        snapshot.value = null
        exporting.value = false
    }
}
