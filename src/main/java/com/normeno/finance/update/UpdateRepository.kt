/*
 * Runs the in-app update flow for this package and keeps its state in one private preferences
 * file. It fetches and validates a release manifest, downloads the APK through the system download
 * manager, and checks the file against the release and the installed app's signing identity. It
 * then installs it through a package installer session, or through an ACTION_VIEW intent before
 * Android 12. Every public step reads and rewrites the same preference keys, and state() turns
 * those keys into the phase shown to the UI, in a fixed priority order. The normal order is check,
 * startDownload, refreshDownload until ready, then beginInstall, whose result arrives through
 * handleInstallStatus.
 */
package com.normeno.finance.update

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.normeno.finance.data.SyncPreferences
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * shareApk replaces the FileProvider lookup when building the installer URI. fetchManifest takes a
 * feed URL and returns the raw manifest text, so the network client can be swapped out.
 */
class UpdateRepository(
    context: Context,
    private val shareApk: ((File) -> Uri)? = null,
    private val fetchManifest: (String) -> String = { UpdateManifestClient().fetch(it) },
) {
    // Holds the application context rather than the caller's, because the repository outlives any
    // screen that creates it.
    private val context = context.applicationContext
    private val prefs =
        this.context.getSharedPreferences(
            "app-updates",
            Context.MODE_PRIVATE,
        )
    // Looked up on every access instead of being cached; the non-null assertion throws if the
    // system service is unavailable.
    private val downloads: DownloadManager
        get() =
            context.getSystemService(DownloadManager::class.java)!!

    // Each access builds a fresh UpdateNotifications, so no notification state is held on this
    // object.
    private val notifications: UpdateNotifications
        get() = UpdateNotifications(context)
    private val syncPreferences = SyncPreferences(this.context)

    companion object {
        // The action on the install status broadcast; handleInstallStatus ignores any intent that
        // does not carry it.
        const val INSTALL_ACTION = "com.normeno.finance.UPDATE_INSTALL_STATUS"
        // Lives in the companion, so every repository instance in the process shares one lock and
        // their update steps run one at a time.
        private val gate = ReentrantLock()
    }

    // Reads the feed URL saved next to a stored manifest under "<key>_feed_url", falling back to
    // the built-in feed. For example, key "latest_release" reads "latest_release_feed_url", which
    // check() writes.
    private fun releaseFeed(key: String): String =
        prefs.getString(
            "${key}_feed_url",
            "https://feed.example/updates/latest.json",
        )!!

    // The feed URL the app should use now, derived from the sync server's base URL.
    // synchronizeServer compares it with the stored one to detect a server switch.
    private fun selectedFeedUrl(): String = updateFeedUrl(syncPreferences.baseUrl())

    // Defaults to true, so automatic checks are on until the user turns them off.
    fun automaticChecks(): Boolean = prefs.getBoolean("automatic", true)

    fun notificationPermissionAsked(): Boolean = prefs.getBoolean("notification_asked", false)

    fun markNotificationPermissionAsked() {
        prefs.edit().putBoolean("notification_asked", true).apply()
    }

    fun completeAccessSetup() {
        prefs.edit().putBoolean("access_setup_seen", true).apply()
    }

    // Reschedules right after saving, so the scheduler sees the new setting.
    fun setAutomaticChecks(enabled: Boolean) {
        prefs
            .edit()
            .putBoolean("automatic", enabled)
            .apply()
        UpdateScheduler.schedule(context)
    }

    // Before reading any key, this may clear stale keys through synchronizeServer when the feed
    // has changed. A release being downloaded takes priority over the merely available one.
    fun state(): UpdateUiState {
        synchronizeServer()
        val download = release("download_release")
        val available = download ?: release("latest_release")
        // -1 means no download is recorded; every download check below tests for id >= 0.
        val id = prefs.getLong("download_id", -1L)
        val message = prefs.getString("message", "").orEmpty()
        val phase =
            when {
                // The when branches are checked top to bottom, and the first match wins. For
                // example, with a download, session 5, and a stored confirmation that has not been
                // launched, INSTALLING is skipped. READY then follows if id >= 0 and ready is
                // true. An error message hides AVAILABLE only when no download is in progress.
                available != null && !available.supports(Build.VERSION.SDK_INT) -> UpdatePhase.UNSUPPORTED
                download != null &&
                    prefs.getInt("install_session", -1) >= 0 &&
                    (
                        prefs.getString("install_confirmation", null) == null ||
                            prefs.getBoolean("confirmation_launched", false)
                        ) -> UpdatePhase.INSTALLING
                // ready is set only by refreshDownload, after the downloaded file passes
                // verifyApk.
                download != null && id >= 0 && prefs.getBoolean("ready", false) -> UpdatePhase.READY
                download != null && id >= 0 -> UpdatePhase.DOWNLOADING
                available != null && message.isNotBlank() -> UpdatePhase.ERROR
                available != null -> UpdatePhase.AVAILABLE
                message.isNotBlank() -> UpdatePhase.ERROR
                prefs.getBoolean("checked", false) -> UpdatePhase.CURRENT
                else -> UpdatePhase.IDLE
            }
        // The field values are read separately from the phase, so downloadedBytes or
        // installRequested may be left over from an earlier step.
        return UpdateUiState(
            phase = phase,
            release = available,
            downloadedBytes = prefs.getLong("downloaded", 0L),
            message = message,
            automaticChecks = automaticChecks(),
            notificationsEnabled = notifications.canNotify(),
            installRequested = prefs.getBoolean("install_requested", false),
            installationsAllowed = context.packageManager.canRequestPackageInstalls(),
            accessSetupSeen = prefs.getBoolean("access_setup_seen", false),
        )
    }

    // force skips only the time throttle. The feed sync and the cleanup of an already-installed
    // update run on every call.
    fun check(force: Boolean = false): UpdateUiState {
        gate.withLock {
            val feed = synchronizeServer()
            // Clears download state if the installed version already matches the download, before
            // any new release is considered.
            cleanupInstalledUpdate()
            val nowMillis = System.currentTimeMillis()
            // A non-forced check within six hours of the last attempt returns the stored state
            // without touching the network.
            if (!force &&
                nowMillis - prefs.getLong("last_attempt", 0L) < 6 * 60 * 60 * 1_000L
            ) {
                return state()
            }
            // The attempt time is saved before fetching, so a failed fetch still starts a new
            // six-hour window. For example, a failure at 10:00 blocks non-forced checks until
            // 16:00.
            prefs.edit().putLong("last_attempt", nowMillis).apply()
            return try {
                val manifest = fetchManifest(feed)
                // Decodes only to validate; the raw manifest text is what gets stored, and
                // release() decodes it again when read.
                UpdateManifest.decode(manifest, context.packageName, feed)
                // If the selected server changed during the network call, the result belongs to
                // the old feed and is dropped without saving.
                if (selectedFeedUrl() != feed) return state()
                prefs
                    .edit()
                    .putString("latest_release", manifest)
                    .putString("latest_release_feed_url", feed)
                    .putBoolean("checked", true)
                    .putString("message", "")
                    .apply()
                val current = state()
                if (current.phase == UpdatePhase.AVAILABLE && automaticChecks()) {
                    // Notifies only for a newly available release with automatic checks on. Any
                    // other phase, such as a download in progress, shows nothing.
                    notifications.show(current.release!!)
                }
                current
            } catch (error: Exception) {
                // The same feed check applies to failures, so an error from the old server is not
                // shown against the new one.
                if (selectedFeedUrl() != feed) return state()
                prefs
                    .edit()
                    .putString(
                        "message",
                        when (error) {
                            is IllegalStateException,
                            is IllegalArgumentException,
                            -> error.message.orEmpty()

                            else -> "Pembaruan belum dapat diperiksa. Periksa internet lalu coba lagi."
                        },
                    ).apply()
                state()
            }
        }
    }

    // Calling this again while a download, install or ready APK exists just returns the current
    // state, so repeated taps do not start a second download.
    fun startDownload(): UpdateUiState {
        gate.withLock {
            val current = state()
            if (current.phase in listOf(
                    UpdatePhase.DOWNLOADING,
                    UpdatePhase.READY,
                    UpdatePhase.INSTALLING,
                )
            ) {
                return current
            }
            val target =
                release("latest_release")
                    ?: error("Periksa pembaruan terlebih dahulu.")
            require(target.supports(Build.VERSION.SDK_INT)) {
                "Pembaruan memerlukan Android yang lebih baru."
            }
            val existing = prefs.getLong("download_id", -1L)
            // Removes the earlier download-manager entry so its stale progress cannot be mistaken
            // for the new download.
            if (existing >= 0) {
                downloads.remove(existing)
            }
            val file = apkFile(target)
            file.parentFile?.mkdirs()
            // A leftover file at the target path is deleted first; if that fails, the step stops
            // with an error instead of downloading beside it.
            check(!file.exists() || file.delete()) {
                "Unduhan lama belum dapat diganti."
            }
            // The destination below is the same relative path that apkFile builds, so later
            // verification reads the file written here.
            val request =
                DownloadManager
                    .Request(Uri.parse(target.apkUrl))
                    .setTitle("Aplikasi Contoh ${target.versionName}")
                    .setDescription("Mengunduh pembaruan fitur")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        "updates/release-${target.versionCode}.apk",
                    )
            val id = downloads.enqueue(request)
            // Uses commit rather than apply, so the download id is on disk before the method
            // returns. The completion handler relies on it through ownsDownload.
            val saved =
                prefs
                    .edit()
                    .putLong("download_id", id)
                    .putString("download_release", prefs.getString("latest_release", null))
                    .putString(
                        "download_release_feed_url",
                        releaseFeed("latest_release"),
                    ).putBoolean("ready", false)
                    .putBoolean("install_requested", true)
                    .putLong("downloaded", 0L)
                    .putString("message", "")
                    .commit()
            // If saving fails, the download just queued is removed so that no untracked download
            // keeps running.
            check(saved) {
                downloads.remove(id)
                "Unduhan belum dapat disimpan. Coba lagi."
            }
            return state()
        }
    }

    // Polls the download manager and moves the stored state forward. It also detects an install
    // session that the system no longer knows about.
    fun refreshDownload(): UpdateUiState {
        gate.withLock {
            cleanupInstalledUpdate()
            // Without a pending download release, there is nothing to poll.
            val target = release("download_release") ?: return state()
            val sessionId = prefs.getInt("install_session", -1)
            // A stored session id with no matching session means the install ended without a
            // status broadcast. The session keys are then cleared and the user is asked to retry.
            if (sessionId >= 0 &&
                context.packageManager.packageInstaller
                    .getSessionInfo(sessionId) == null
            ) {
                prefs
                    .edit()
                    .remove("install_session")
                    .remove("install_confirmation")
                    .remove("confirmation_launched")
                    .putBoolean("install_requested", false)
                    .putString(
                        "message",
                        "Pemasangan belum selesai. Pilih Pasang pembaruan untuk mencoba lagi.",
                    )
                    .apply()
            }
            val id = prefs.getLong("download_id", -1L)
            // Returns early when there is no download, or when a ready APK is still on disk, so a
            // verified file is not checked again on every refresh.
            if (id < 0 || (prefs.getBoolean("ready", false) && apkFile(target).isFile)) return state()
            try {
                downloads
                    .query(DownloadManager.Query().setFilterById(id))
                    .use { cursor ->
                        check(cursor.moveToFirst()) {
                            "Unduhan tidak ditemukan. Unduh ulang pembaruan."
                        }
                        val currentStatus =
                            cursor.getInt(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS,
                                ),
                            )
                        val downloaded =
                            cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                                ),
                            )
                        // The byte count is clamped at zero because the download manager can
                        // report a negative value before the size is known.
                        prefs.edit().putLong("downloaded", downloaded.coerceAtLeast(0)).apply()
                        when (currentStatus) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                val apk = apkFile(target)
                                // Throws on a file that fails the checks. The catch then deletes
                                // the download, so ready is never set for an unverified APK.
                                verifyApk(apk, target)
                                prefs
                                    .edit()
                                    .putBoolean("ready", true)
                                    .putString("message", "")
                                    .apply()
                                notifications.show(target, ready = true)
                            }

                            DownloadManager.STATUS_FAILED -> {
                                // Throwing sends the failure through the same reset path as every
                                // other error, and its text becomes the stored message.
                                error("Unduhan gagal. Periksa internet atau ruang penyimpanan, lalu unduh ulang.")
                            }

                            DownloadManager.STATUS_PAUSED -> {
                                prefs
                                    .edit()
                                    .putString(
                                        "message",
                                        "Unduhan dijeda oleh Android. Menunggu jaringan atau penyimpanan tersedia.",
                                    ).apply()
                            }

                            else -> {
                                prefs
                                    .edit()
                                    .putString("message", "")
                                    .apply()
                            }
                        }
                    }
            } catch (failure: Exception) {
                // Any failure, including a failed verification, drops both the download-manager
                // entry and the stored download. The next startDownload then begins from scratch.
                downloads.remove(id)
                prefs
                    .edit()
                    .remove("download_id")
                    .remove("download_release")
                    .putBoolean("ready", false)
                    .putBoolean("install_requested", false)
                    .putString(
                        "message",
                        failure.message
                            ?: "APK belum dapat diverifikasi. Unduh ulang pembaruan.",
                    ).apply()
            }
            return state()
        }
    }

    // The id >= 0 test keeps -1 from matching the default returned when no download is stored.
    fun ownsDownload(id: Long): Boolean = id >= 0L && prefs.getLong("download_id", -1L) == id

    fun requestInstall() {
        prefs.edit().putBoolean("install_requested", true).apply()
    }

    // Marks the confirmation as launched only when one is stored. That flag is what lets state()
    // report INSTALLING while Android's confirmation screen is open.
    fun consumeInstallRequest() {
        prefs
            .edit()
            .putBoolean("install_requested", false)
            .putBoolean(
                "confirmation_launched",
                prefs.getString("install_confirmation", null) != null,
            ).apply()
    }

    fun installError(message: String) {
        prefs
            .edit()
            .putBoolean("install_requested", false)
            .putString("message", message)
            .apply()
    }

    // Returns an intent for the caller to start, or null when the session was committed and the
    // result will arrive by broadcast. It returns null at once while an install is already under
    // way.
    fun beginInstall(): Intent? {
        gate.withLock {
            if (state().phase == UpdatePhase.INSTALLING) return null
            // A stored confirmation from an earlier PENDING_USER_ACTION is reused. It is rejected
            // if its session id no longer matches the stored session.
            prefs.getString("install_confirmation", null)?.let { encoded ->
                val intent = Intent.parseUri(encoded, Intent.URI_INTENT_SCHEME)
                require(
                    intent.getIntExtra(
                        PackageInstaller.EXTRA_SESSION_ID,
                        -1,
                    ) == prefs.getInt("install_session", -1),
                ) {
                    "Konfirmasi pemasangan tidak sesuai."
                }
                return intent
            }
            // Below Android 12, the session path with USER_ACTION_NOT_REQUIRED is not used, and
            // the APK goes to the system installer through a content URI instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return installerIntent()
            check(context.packageManager.canRequestPackageInstalls()) {
                "Izinkan pemasangan dari Aplikasi Contoh terlebih dahulu."
            }
            val current = state()
            check(current.phase == UpdatePhase.READY) { "Tunggu unduhan selesai." }
            val target = current.release ?: error("Unduh pembaruan terlebih dahulu.")
            val apk = apkFile(target)
            // Verifies again just before installing, because the file on external storage could
            // have changed since refreshDownload checked it.
            verifyApk(apk, target)

            val installer = context.packageManager.packageInstaller
            val params =
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            // The declared size comes from the release, so the session expects exactly the byte
            // count the manifest states.
            params.setSize(target.sizeBytes)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            val sessionId = installer.createSession(params)
            try {
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, target.sizeBytes).use { output ->
                        apk.inputStream().use { it.copyTo(output) }
                        // fsync makes sure the copied bytes reach storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                    // The session id is saved with commit before session.commit. A status
                    // broadcast that arrives quickly can then be matched in handleInstallStatus.
                    check(
                        prefs
                            .edit()
                            .putInt("install_session", sessionId)
                            .remove("install_confirmation")
                            .putBoolean("confirmation_launched", false)
                            .putString("message", "")
                            .commit(),
                    ) { "Pemasangan belum dapat disiapkan." }
                    // Using the session id as the request code gives each session its own
                    // PendingIntent. FLAG_MUTABLE lets the installer add the status and session
                    // extras.
                    val callback =
                        PendingIntent
                            .getBroadcast(
                                context,
                                sessionId,
                                Intent(
                                    context,
                                    UpdateInstallReceiver::class.java,
                                ).setAction(INSTALL_ACTION),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                            )
                    session.commit(callback.intentSender)
                }
                return null
            } catch (error: Exception) {
                // Abandoning is best effort; its own failure is ignored so that the original error
                // is the one rethrown.
                runCatching { installer.abandonSession(sessionId) }
                prefs
                    .edit()
                    .remove("install_session")
                    .remove("install_confirmation")
                    .remove("confirmation_launched")
                    .apply()
                throw error
            }
        }
    }

    // Only a broadcast for the current session changes anything, so late results from abandoned
    // sessions are ignored.
    fun handleInstallStatus(intent: Intent) {
        gate.withLock {
            val expectedSession = prefs.getInt("install_session", -1)
            if (intent.action != INSTALL_ACTION ||
                expectedSession < 0 ||
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != expectedSession
            ) {
                return
            }
            when (
                intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
            ) {
                // Android wants the user to confirm. The confirmation intent is stored as a URI
                // string so it survives process death, and the user is notified.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // A confirmation intent for another session is treated like a missing one.
                    val confirmation =
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.takeIf {
                            !it.hasExtra(PackageInstaller.EXTRA_SESSION_ID) ||
                                it.getIntExtra(
                                    PackageInstaller.EXTRA_SESSION_ID,
                                    -1,
                                ) == expectedSession
                        }
                    if (confirmation != null) {
                        // The session id is added to the confirmation, so beginInstall can later
                        // check it against the stored session.
                        confirmation.putExtra(
                            PackageInstaller.EXTRA_SESSION_ID,
                            expectedSession,
                        )
                        prefs
                            .edit()
                            .putString(
                                "install_confirmation",
                                confirmation.toUri(Intent.URI_INTENT_SCHEME),
                            ).putBoolean("confirmation_launched", false)
                            .putBoolean("install_requested", true)
                            .putString("message", "Android meminta konfirmasi pemasangan.")
                            .apply()
                        release("download_release")?.let {
                            notifications.show(
                                it,
                                ready = true,
                                confirmation = true,
                                sessionId = expectedSession,
                            )
                        }
                    } else {
                        installError(
                            "Konfirmasi Android belum dapat dibuka. Pilih Pasang pembaruan untuk mencoba lagi.",
                        )
                        // The session is abandoned after installError records the message, and its
                        // keys are cleared so a new attempt creates a new session.
                        runCatching {
                            context.packageManager.packageInstaller.abandonSession(
                                expectedSession,
                            )
                        }
                        prefs
                            .edit()
                            .remove("install_session")
                            .remove("install_confirmation")
                            .remove("confirmation_launched")
                            .apply()
                    }
                }

                // Success clears every download and install key and removes the download-manager
                // entry. state() then falls back to the latest release or CURRENT.
                PackageInstaller.STATUS_SUCCESS -> {
                    prefs.getLong("download_id", -1L).takeIf { it >= 0L }?.let { downloads.remove(it) }
                    prefs
                        .edit()
                        .remove("download_release")
                        .remove("download_id")
                        .remove("ready")
                        .remove("downloaded")
                        .remove("install_session")
                        .remove("install_confirmation")
                        .remove("confirmation_launched")
                        .putBoolean("install_requested", false)
                        .putString("message", "")
                        .apply()
                    notifications.cancel()
                }

                else -> {
                    // Reads the status extra again to choose a message for each failure reason.
                    val message =
                        when (
                            intent.getIntExtra(
                                PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE,
                            )
                        ) {
                            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                                "Android membatasi pemasangan. Periksa izin memasang dari aplikasi ini."
                            }

                            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                                "Pembaruan belum cocok dengan perangkat Android ini."
                            }

                            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                                "Ruang penyimpanan belum cukup untuk memasang pembaruan."
                            }

                            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                                "Pemasangan dibatalkan. Pilih Pasang pembaruan untuk mencoba lagi."
                            }

                            else -> {
                                "Pemasangan belum berhasil. Pilih Pasang pembaruan untuk mencoba lagi."
                            }
                        }
                    // Only the session keys are cleared; the download and its ready flag remain.
                    // The phase returns to READY, and the user can retry without downloading
                    // again.
                    prefs
                        .edit()
                        .remove("install_session")
                        .remove("install_confirmation")
                        .remove("confirmation_launched")
                        .putBoolean("install_requested", false)
                        .putString("message", message)
                        .apply()
                }
            }
        }
    }

    // Builds an ACTION_VIEW intent for the system installer. It requires a verified, ready APK and
    // throws otherwise.
    fun installerIntent(): Intent {
        gate.withLock {
            val current = state()
            val target = current.release ?: error("Unduh pembaruan terlebih dahulu.")
            check(current.phase == UpdatePhase.READY) { "Tunggu unduhan selesai." }
            val apk = apkFile(target)
            verifyApk(apk, target)
            // Whichever source provides the URI, the result must be a content URI under the
            // "<package>.updates" authority, or the intent is refused.
            val uri =
                shareApk?.invoke(apk)
                    ?: FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.updates",
                        apk,
                    )
            require(
                uri.scheme == ContentResolver.SCHEME_CONTENT &&
                    uri.authority == "${context.packageName}.updates",
            ) {
                "APK belum dapat dibagikan ke pemasang Android."
            }
            return Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // Only releases newer than the installed version code are kept.
    private fun release(key: String): AppRelease? =
        prefs
            .getString(key, null)
            ?.let { raw ->
                runCatching {
                    // A stored manifest that no longer decodes, or fails validation against its
                    // feed, is treated as if it were absent.
                    UpdateManifest.decode(raw, context.packageName, releaseFeed(key))
                }.getOrNull()
            }?.takeIf { it.isNewerThan(installedVersionCode) }

    // Detects a switch to a different sync server and returns the feed URL to use. It resets the
    // cached check results, so the old server's release is never offered.
    private fun synchronizeServer(): String {
        val selected = selectedFeedUrl()
        // When nothing has been stored, the built-in feed URL counts as the previous server, so
        // the first run with that same URL resets nothing.
        val stored = prefs.getString("server_feed_url", "https://feed.example/updates/latest.json")
        if (stored == selected) return selected
        val editor =
            prefs
                .edit()
                .putString("server_feed_url", selected)
                .remove("latest_release")
                .remove("latest_release_feed_url")
                .remove("last_attempt")
                .remove("checked")
                .remove("message")
        // If an install session exists, the download is kept so the running install is not pulled
        // out from under the installer.
        if (prefs.getInt("install_session", -1) < 0) {
            prefs.getLong("download_id", -1L).takeIf { it >= 0L }?.let { downloads.remove(it) }
            editor
                .remove("download_id")
                .remove("download_release")
                .remove("download_release_feed_url")
                .remove("ready")
                .remove("downloaded")
                .remove("install_requested")
                .remove("install_confirmation")
                .remove("confirmation_launched")
            notifications.cancel()
        }
        // All removals are saved in one batch, including the new server URL.
        editor.apply()
        return selected
    }

    // Maps a release to its fixed path under the app's external downloads directory. For example,
    // version code 42 gives updates/release-42.apk. It throws if external storage is unavailable.
    private fun apkFile(release: AppRelease): File =
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: error("Penyimpanan unduhan belum tersedia."),
            "updates/release-${release.versionCode}.apk",
        )

    // The running build's version code, read once from the installed package; an update restarts
    // the app, so the next repository reads the new one.
    private val installedVersionCode: Int by lazy {
        identity(context.packageManager.getPackageInfo(context.packageName, 0)).versionCode.toInt()
    }

    // Builds the package name, version code and certificate set that are compared between the
    // downloaded APK and the installed app.
    @Suppress("DEPRECATION")
    private fun identity(info: PackageInfo): ApkIdentity {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A missing signingInfo gives an empty signer list, which orEmpty turns into an
                // empty set of hashes.
                info.signingInfo?.apkContentsSigners
            } else {
                info.signatures
            }.orEmpty()
        return ApkIdentity(
            packageName = info.packageName,
            versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode
                } else {
                    info.versionCode.toLong()
                },
            certificateHashes =
                signatures
                    .map { signature ->
                        UpdateArtifactValidator.hex(
                            MessageDigest
                                .getInstance("SHA-256")
                                .digest(signature.toByteArray()),
                        )
                    }.toSet(),
        )
    }

    // Checks the file against the release first, then compares the APK's declared identity with
    // the installed package's. Any mismatch throws.
    @Suppress("DEPRECATION")
    private fun verifyApk(
        apk: File,
        release: AppRelease,
    ) {
        UpdateArtifactValidator.verifyFile(apk, release)
        // Signing data must be requested explicitly. Without these flags, the signer lists read by
        // identity() would be empty.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
        val downloaded =
            context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
                ?: error("APK tidak dapat dibaca. Unduh ulang pembaruan.")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        UpdateArtifactValidator.verifyIdentity(
            identity(downloaded),
            identity(installed),
            release,
        )
    }

    // Runs after the update has been installed: once the download release is no longer newer than
    // the running build, every download and install key is removed.
    private fun cleanupInstalledUpdate() {
        // Nothing stored, or nothing that decodes, means there is nothing to clean up.
        val raw = prefs.getString("download_release", null) ?: return
        val release =
            runCatching {
                UpdateManifest.decode(
                    raw,
                    context.packageName,
                    releaseFeed("download_release"),
                )
            }.getOrNull() ?: return
        if (release.isNewerThan(installedVersionCode)) return
        prefs.getLong("download_id", -1L).takeIf { it >= 0 }?.let { downloads.remove(it) }
        prefs
            .edit()
            .remove("download_release")
            .remove("download_id")
            .remove("ready")
            .remove("downloaded")
            .remove("install_requested")
            .remove("install_session")
            .remove("install_confirmation")
            .remove("confirmation_launched")
            .putString("message", "")
            .apply()
        notifications.cancel()
    }
}
