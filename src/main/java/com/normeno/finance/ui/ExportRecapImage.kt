/*
 * Renders a monthly recap to a PNG file on the IO dispatcher, keeps that file in the shared
 * snapshot state, and then opens the save dialog with a name built from the recap month. On any
 * failure it deletes the stored file, clears the snapshot and exporting state, and shows the error
 * message.
 */
package com.normeno.finance.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.MonthlyRecap
import com.normeno.finance.report.MonthlyRecapImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRecapImage(
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    recap: MonthlyRecap,
    context: Context,
    book: FinanceBook,
    snapshot: MutableState<File?>,
    exporting: MutableState<Boolean>,
    feedback: MutableState<String?>,
) {
    try {
        val imageFile = withContext(Dispatchers.IO) {
            MonthlyRecapImage.exportFile(
                context = context,
                farmName = book.settings.farmName,
                recap = recap,
            )
        }
        // The file is stored before launching, so the catch block can delete it if launch throws.
        snapshot.value = imageFile
        saveImage.launch("Rekap-${recap.month}.png")
    } catch (error: Exception) {
        // Also removes a file already stored when the failure came from launching the dialog.
        snapshot.value?.delete()
        snapshot.value = null
        exporting.value = false
        // Cancellation propagates once the snapshot is dropped.
        if (error is CancellationException) throw error
        feedback.value = error.message ?: "Gambar belum dapat dibuat."
    }
}
