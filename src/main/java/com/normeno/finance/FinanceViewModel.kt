/*
 * Holds the finance screen's state as one StateFlow of BookState and updates it through login,
 * sync, save, connection setup and logout. All actions that touch the remote session run in
 * viewModelScope and share one Mutex. syncNow, configureSync and login give up silently if the
 * lock is already held, while save and logout wait for it. Network work runs on Dispatchers.IO,
 * and each success writes a fresh SyncUiState built from stored preferences. Failures from
 * connect, save and configureSync all go through handleFailure, which turns the exception type
 * into a sync phase, an error message, or a full reset to the signed-out state.
 */
package com.normeno.finance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.DatabaseBookSession
import com.normeno.finance.data.RemoteAuthFailure
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.data.RemoteConflict
import com.normeno.finance.data.RemoteUpgradeRequired
import com.normeno.finance.data.RemoteValidationFailure
import com.normeno.finance.data.SyncConnection
import com.normeno.finance.data.SyncPreferences
import com.normeno.finance.domain.FinanceBook
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FinanceViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = SyncPreferences(application)
    private val session = DatabaseBookSession()
    /**
     * Held by each of connect (via syncNow or callers), save, configureSync, login and logout, so
     * only one of them uses the session at a time.
     */
    private val gate = Mutex()
    /**
     * Changed only by onNetworkChanged; it starts true so the first reload tries to connect before
     * any network callback arrives.
     */
    private var networkAvailable = true
    private val mutable = MutableStateFlow(
        BookState(sync = syncUi(), user = preferences.user()),
    )
    val state: StateFlow<BookState> = mutable.asStateFlow()

    init {
        reload()
    }

    /**
     * Re-reads the connection and last-synced time from preferences on every call, so each state
     * write shows the latest stored values.
     */
    private fun syncUi(
        phase: SyncPhase = SyncPhase.CONNECTING,
        detail: String = "",
    ) = SyncUiState(
        phase = phase,
        connection = preferences.connection(),
        lastSyncedMillis = preferences.lastSyncedMillis(),
        detail = detail,
    )

    fun reload() {
        syncNow()
    }

    /**
     * Going offline only marks the UI offline; coming back online runs syncNow, and connect checks
     * networkAvailable again.
     */
    fun onNetworkChanged(available: Boolean) {
        networkAvailable = available
        if (!available) {
            mutable.value = mutable.value.copy(
                loading = false,
                sync = syncUi(
                    SyncPhase.OFFLINE,
                    "Koneksi internet terputus. Hubungkan internet untuk mengakses database.",
                ),
            )
        } else {
            syncNow()
        }
    }

    /**
     * Skipped while saving; tryLock turns a request made during a running one into a no-op rather
     * than a queued duplicate.
     */
    fun syncNow() {
        if (mutable.value.saving) return
        viewModelScope.launch {
            if (!gate.tryLock()) return@launch
            try {
                connect()
            } finally {
                gate.unlock()
            }
        }
    }

    private suspend fun connect() {
        // Without a signed-in user there is nothing to load, so the book is cleared and no request
        // is made.
        if (mutable.value.user == null) {
            mutable.value = mutable.value.copy(book = null, loading = false)
            return
        }
        // Offline state is left as onNetworkChanged set it.
        if (!networkAvailable) return
        if (preferences.connection().token.isBlank()) {
            mutable.value = mutable.value.copy(
                loading = false,
                sync = syncUi(
                    SyncPhase.AUTH_REQUIRED,
                    "Masukkan token akses untuk terhubung ke database.",
                ),
            )
            return
        }
        // A refresh from SYNCED keeps the current book without a spinner; otherwise the spinner
        // shows only when no book is loaded yet, e.g. OFFLINE with a book gives loading false and
        // phase CONNECTING.
        if (mutable.value.sync.phase != SyncPhase.SYNCED) {
            mutable.value = mutable.value.copy(loading = mutable.value.book == null, sync = syncUi())
        }
        try {
            val book = withContext(Dispatchers.IO) {
                session.connect(preferences.connection())
            }
            // If the network dropped during the request, the result is discarded so the OFFLINE
            // state set meanwhile stays.
            if (!networkAvailable) return
            // Recording the revision is best effort: a null revision makes requireNotNull throw,
            // runCatching swallows it, and the book is still shown.
            runCatching { preferences.markSynced(requireNotNull(session.revision)) }
            // The session's user, when present, replaces the stored one.
            mutable.value = mutable.value.copy(
                book = book,
                loading = false,
                sync = syncUi(SyncPhase.SYNCED),
                user = session.user ?: mutable.value.user,
            )
        } catch (failure: Exception) {
            handleFailure(failure)
        }
    }

    fun save(changed: FinanceBook) {
        val current = mutable.value
        // Saves start only from a synced, online state with a loaded book; previous is the book
        // the edit was based on.
        if (current.saving || current.sync.phase != SyncPhase.SYNCED || !networkAvailable) return
        val previous = current.book ?: return
        // saving is set before launching so repeated taps are rejected by the check above.
        mutable.value = current.copy(saving = true, error = null)
        viewModelScope.launch {
            gate.withLock {
                try {
                    // Rechecked after waiting for the lock, because a sync or network change may
                    // have run in between.
                    if (!networkAvailable || mutable.value.sync.phase != SyncPhase.SYNCED) return@withLock
                    // The book was replaced while waiting for the lock; refuse to overwrite it.
                    if (mutable.value.book != previous) {
                        throw IllegalStateException(
                            "Database diperbarui. Periksa kembali catatan sebelum menyimpan.",
                        )
                    }
                    val saved = withContext(Dispatchers.IO) {
                        session.save(preferences.connection(), previous, changed)
                    }
                    runCatching { preferences.markSynced(requireNotNull(session.revision)) }
                    // If the network dropped during the save, the saved book is still shown but
                    // the phase becomes OFFLINE.
                    mutable.value = mutable.value.copy(
                        book = saved,
                        loading = false,
                        sync = if (networkAvailable) syncUi(SyncPhase.SYNCED) else {
                            syncUi(SyncPhase.OFFLINE, "Koneksi internet terputus.")
                        },
                    )
                } catch (failure: Exception) {
                    handleFailure(failure)
                } finally {
                    // Runs on every path, including the early return and failures, so saving never
                    // stays stuck.
                    mutable.value = mutable.value.copy(saving = false)
                }
            }
        }
    }

    fun configureSync(url: String, token: String) {
        // Only an owner may change the connection, and not during a save.
        if (mutable.value.user?.isOwner != true || mutable.value.saving) return
        viewModelScope.launch {
            if (!gate.tryLock()) return@launch
            try {
                val connection = RemoteBookClient()
                    .checkConnection(SyncConnection(url, token))
                // A connection checked without a token is rejected before it is stored.
                if (connection.token.isBlank()) {
                    throw IllegalArgumentException("Token akses wajib diisi.")
                }
                withContext(Dispatchers.IO) {
                    preferences.setConnection(connection)
                }
                // The old session and book are dropped first so nothing from the previous database
                // stays visible.
                session.disconnect()
                mutable.value = mutable.value.copy(
                    book = null,
                    loading = true,
                    sync = syncUi(),
                )
                // Called directly because this coroutine already holds the gate; syncNow would
                // fail its tryLock.
                connect()
            } catch (failure: Exception) {
                handleFailure(failure)
            } finally {
                gate.unlock()
            }
        }
    }

    private fun handleFailure(failure: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (failure is CancellationException) throw failure
        // Validation failures keep the current sync phase and only surface a message.
        if (failure is RemoteValidationFailure) {
            mutable.value = mutable.value.copy(
                loading = false,
                error = failure.message,
            )
            return
        }
        // A rejected session wipes the stored login and replaces the whole state, signing the user
        // out.
        if (failure is RemoteAuthFailure) {
            preferences.clearLogin()
            session.disconnect()
            mutable.value = BookState(
                loading = false,
                sync = syncUi(SyncPhase.AUTH_REQUIRED),
                loginError = "Sesi berakhir. Silakan masuk kembali.",
            )
            return
        }
        val phase = when (failure) {
            is RemoteAuthFailure -> SyncPhase.AUTH_REQUIRED
            is RemoteConflict -> SyncPhase.CONFLICT
            else -> SyncPhase.OFFLINE
        }
        // IllegalArgumentException and IllegalStateException messages include the empty-token and
        // stale-book checks in this class.
        val detail = when (failure) {
            is RemoteAuthFailure -> "Token ditolak. Periksa token akses database."
            is RemoteConflict -> {
                "Data database telah berubah. Muat ulang lalu periksa kembali catatan."
            }
            is IllegalArgumentException,
            is IllegalStateException,
            is RemoteUpgradeRequired -> failure.message.orEmpty()
            else -> "Database belum dapat dihubungi. Periksa internet atau server, lalu coba lagi."
        }
        mutable.value = mutable.value.copy(loading = false, sync = syncUi(phase, detail))
    }

    fun clearError() {
        mutable.value = mutable.value.copy(error = null)
    }

    fun login(username: String, password: String, baseUrl: String) {
        if (mutable.value.loggingIn || mutable.value.saving) return
        viewModelScope.launch {
            if (!gate.tryLock()) return@launch
            // The gate is taken before loggingIn is set, so a rejected tryLock leaves the state
            // untouched.
            mutable.value = mutable.value.copy(loggingIn = true, loginError = null)
            try {
                val login = withContext(Dispatchers.IO) {
                    AccountClient().login(baseUrl, username, password)
                }
                // The login is stored before connect, which reads the connection from preferences.
                withContext(Dispatchers.IO) { preferences.setLogin(login) }
                session.disconnect()
                // The state is rebuilt rather than copied, dropping any book or errors left from a
                // previous account.
                mutable.value = BookState(
                    user = login.user,
                    sync = syncUi(),
                )
                connect()
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                mutable.value = mutable.value.copy(
                    loading = false,
                    loginError = when (failure) {
                        is RemoteValidationFailure,
                        is IllegalArgumentException,
                        -> failure.message
                        else -> "Server belum dapat dihubungi. Periksa koneksi lalu coba lagi."
                    },
                )
            } finally {
                // loggingIn is cleared before the gate is released.
                mutable.value = mutable.value.copy(loggingIn = false)
                gate.unlock()
            }
        }
    }

    fun logout() {
        // Ignored during a save or login; otherwise it waits for the gate, so a running sync
        // finishes first.
        if (mutable.value.saving || mutable.value.loggingIn) return
        viewModelScope.launch {
            gate.withLock {
                // Read before clearLogin so the server logout can still use the old credentials.
                val connection = preferences.connection()
                withContext(Dispatchers.IO) { preferences.clearLogin() }
                session.disconnect()
                mutable.value = BookState(loading = false, sync = syncUi())
                // Server-side logout is best effort; local state is already cleared.
                withContext(Dispatchers.IO) {
                    runCatching { AccountClient().logout(connection) }
                }
            }
        }
    }
}
