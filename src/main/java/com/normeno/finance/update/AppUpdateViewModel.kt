/*
 * Exposes app-update state to the UI as a StateFlow and routes user actions to UpdateRepository.
 * Checks, refreshes and downloads run on the IO dispatcher in viewModelScope. A mutex lets only
 * one of those coroutines run its repository call and publish its result at a time. Synchronous
 * actions write to the repository and then republish its state. The openRequest counter exists
 * only here, and publish carries it over each repository snapshot.
 */
package com.normeno.finance.update

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = UpdateRepository(application)
    private val gate = Mutex()
    /**
     * Seeded synchronously from the repository, so collectors get a value before any check runs.
     */
    private val mutable = MutableStateFlow(repository.state())
    val state: StateFlow<UpdateUiState> = mutable.asStateFlow()

    init {
        UpdateScheduler.schedule(application)
        // Runs on construction, so a check starts with the ViewModel whenever automatic checks are
        // on.
        if (repository.automaticChecks()) check()
    }

    // Keeps the current open request counter, which the repository state does not track.
    private fun publish(next: UpdateUiState) {
        mutable.value = next.copy(openRequest = mutable.value.openRequest)
    }

    fun openPanel() {
        // Incrementing rather than setting a flag makes each call a distinct new value even if the
        // panel is already open, e.g. 3 becomes 4.
        mutable.value = mutable.value.copy(openRequest = mutable.value.openRequest + 1)
    }

    fun check(force: Boolean = false) {
        // A running check or install is never interrupted, and a download in progress or a ready
        // APK is only rechecked when forced.
        if (mutable.value.phase == UpdatePhase.CHECKING) return
        if (mutable.value.phase == UpdatePhase.INSTALLING) return
        if (!force && mutable.value.phase in listOf(UpdatePhase.DOWNLOADING, UpdatePhase.READY)) return
        viewModelScope.launch {
            gate.withLock {
                // CHECKING is set before the IO call so later check calls are turned away by the
                // guards above, and any old message is cleared.
                mutable.value = mutable.value.copy(phase = UpdatePhase.CHECKING, message = "")
                publish(withContext(Dispatchers.IO) { repository.check(force) })
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            gate.withLock {
                publish(withContext(Dispatchers.IO) { repository.refreshDownload() })
            }
        }
    }

    fun download() {
        viewModelScope.launch {
            gate.withLock {
                // An exception from starting the download becomes an ERROR state with its message
                // or the fallback text.
                runCatching { withContext(Dispatchers.IO) { repository.startDownload() } }
                    .onSuccess(::publish)
                    .onFailure {
                        mutable.value = mutable.value.copy(
                            phase = UpdatePhase.ERROR,
                            message = it.message ?: "Unduhan belum dapat dimulai. Coba lagi."
                        )
                    }
            }
        }
    }

    fun setAutomaticChecks(enabled: Boolean) {
        repository.setAutomaticChecks(enabled)
        publish(repository.state())
        // force gets past the DOWNLOADING and READY guard, so enabling checks at once.
        if (enabled) check(force = true)
    }

    fun notificationPermissionAsked(): Boolean = repository.notificationPermissionAsked()

    fun markNotificationPermissionAsked() {
        repository.markNotificationPermissionAsked()
    }

    fun completeAccessSetup() {
        repository.completeAccessSetup()
        publish(repository.state())
    }

    fun requestInstall() {
        repository.requestInstall()
        // Republishes under the lock so the stored install request shows up in state.
        refresh()
    }

    // A verified APK goes to the installer; otherwise the download starts, and its stored install
    // request carries on to installation once the APK is READY.
    fun install() {
        if (mutable.value.phase == UpdatePhase.READY) requestInstall() else download()
    }

    // Closing the panel is the shell's; only a failed attempt's message is cleared, so it does not
    // greet the next opening.
    fun dismiss() {
        if (mutable.value.phase == UpdatePhase.ERROR) installError("")
    }

    fun consumeInstallRequest() {
        repository.consumeInstallRequest()
        publish(repository.state())
    }

    fun installError(message: String) {
        repository.installError(message)
        publish(repository.state())
    }

    suspend fun installUpdate(): Intent? = withContext(Dispatchers.IO) {
        repository.beginInstall()
    }
}
