/*
 * The effects that MainActivity starts from its composition: the network watch behind the
 * database gate, the refresh on resume, the install and progress steps of a self-update, and the
 * JSON backup.
 */
package com.normeno.finance

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModelProvider
import com.normeno.finance.data.BookJson
import com.normeno.finance.data.databaseNetworkAvailability
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.update.AppUpdateViewModel
import com.normeno.finance.update.UpdatePhase
import com.normeno.finance.update.UpdateUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Hands every change of the device's network to the view model for as long as the caller's scope
 * lives: going offline shows the database gate, coming back reconnects.
 */
suspend fun watchNetwork(context: Context, model: FinanceViewModel) {
    databaseNetworkAvailability(context).collect(model::onNetworkChanged)
}

/**
 * Each return to the foreground fetches the book again, so changes that others saved meanwhile
 * show; a pause does nothing.
 */
suspend fun syncOnResume(model: FinanceViewModel, resumed: Boolean) {
    if (resumed) model.syncNow()
}

/**
 * Hands a verified update to the installer once the user asked for it, the access setup is done
 * and no save is running. Without the unknown-sources grant it opens that setting first; its
 * result asks for the install again.
 */
suspend fun handleUpdateState(
    activity: MainActivity,
    resumed: Boolean,
    state: BookState,
    update: UpdateUiState,
    installPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (!resumed || state.saving || !update.accessSetupSeen || !update.installRequested) return
    if (update.phase != UpdatePhase.READY) return
    val updater = ViewModelProvider(activity)[AppUpdateViewModel::class.java]
    if (!activity.packageManager.canRequestPackageInstalls()) {
        updater.consumeInstallRequest()
        installPermission.launch(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
        return
    }
    // Consumed only after the installer step: consuming changes this effect's keys, and the
    // restart would cancel the step midway.
    runCatching { updater.installUpdate()?.let(activity::startActivity) }
        .onFailure { updater.installError(it.message ?: "Pembaruan belum dapat dipasang. Coba lagi.") }
    updater.consumeInstallRequest()
}

/**
 * The download manager does not push its progress, so while a download, check or install runs
 * and the activity is in front, the update state is read again every second.
 */
suspend fun handleUpdatePhase(activity: MainActivity, resumed: Boolean, update: UpdateUiState) {
    if (!resumed) return
    if (update.phase !in setOf(UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING, UpdatePhase.INSTALLING)) return
    val updater = ViewModelProvider(activity)[AppUpdateViewModel::class.java]
    while (true) {
        delay(1_000)
        updater.refresh()
    }
}

/** Writes the book as JSON to the document the user picked and reports the outcome. */
suspend fun exportBook(context: Context, uri: Uri, book: FinanceBook, onMessage: (String) -> Unit) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val stream = checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) {
                "Berkas cadangan tidak dapat dibuka."
            }
            stream.bufferedWriter().use { it.write(BookJson.encode(book)) }
        }
    }
    onMessage(
        result.fold({ "Cadangan berhasil disimpan." }) { it.message ?: "Cadangan belum dapat disimpan." }
    )
}
