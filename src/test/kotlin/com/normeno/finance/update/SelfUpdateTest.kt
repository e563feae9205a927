/*
 * Drives the app's self-update through its UI under Robolectric. publish() writes an APK and a
 * latest.json manifest into the directory standIn serves, logIn() and reopen() log in and relaunch
 * the app, and each test follows the app from the banner and panel to the DownloadManager request,
 * the digest check, the install-permission flow and the installer session. Other tests cover the
 * scheduled JobScheduler check with its notification and the settings switch. The app's update
 * state lives in the app-updates preferences, which the tests read for the download id and the
 * pending release.
 */
package com.normeno.finance.update

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PersistableBundle
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.MainActivity
import com.normeno.finance.PageSession
import com.normeno.finance.StandIn
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Self-update from the app's start: the stand-in serves the feed and the APK over
 * HTTPS. Where Robolectric's DownloadManager, PackageManager or settings screens stop a step, the
 * test plays the host's part for that step only (see [deliver], [signed], [allowInstallsIn]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class SelfUpdateTest {
    /**
     * Temporary directory for release files; each publish() overwrites latest.json in it, so the
     * latest call decides what the app sees.
     */
    private val updates = Files.createTempDirectory("updates").toFile().apply { deleteOnExit() }
    /**
     * standIn serves this directory, so the files written here can be fetched under
     * standIn.url/updates.
     */
    private val standIn = StandIn("Peternakan Uji", updates)

    /**
     * The rule takes standIn in its constructor, so it has to be declared after it; compose is
     * then read from the rule.
     */
    @get:Rule
    val session = PageSession(standIn)
    private val compose = session.compose

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Every published APK has these same 40,000 bytes, so sha256(apk) is the digest a default
     * manifest carries.
     */
    private val apk = ByteArray(40_000) { (it * 7).toByte() }

    /**
     * Hashes with SHA-256 and formats the result with the app's own UpdateArtifactValidator.hex,
     * so the string has the same form the app reads from the manifest.
     */
    private fun sha256(bytes: ByteArray) = UpdateArtifactValidator.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** Puts a release on the stand-in: the APK file and the manifest that names its size and digest. */
    private fun publish(code: Int, name: String, digest: String = sha256(apk), notes: List<String> = listOf("Laporan lebih cepat.")) {
        // The file name app-<code>.apk matches the apkUrl written into the manifest below.
        File(updates, "app-$code.apk").writeBytes(apk)
        // sizeBytes is always the real APK size, so when a test passes its own digest, the digest
        // is the only field that can disagree with the file.
        File(updates, "latest.json").writeText(
            JSONObject()
                .put("versionCode", code).put("versionName", name)
                .put("apkUrl", "${standIn.url}/updates/app-$code.apk")
                .put("sha256", digest).put("sizeBytes", apk.size).put("minSdk", 26)
                .put("packageName", "com.normeno.finance").put("releaseNotes", JSONArray(notes))
                .toString(),
        )
    }

    /** Logs in as the owner; the access setup stays on screen unless [passSetup]. */
    private fun logIn(passSetup: Boolean = true) {
        // The access setup screen shows after login; reaching farm_name afterwards shows that
        // setup was passed.
        session.logIn("pemilik", "pemilik123")
        session.await(hasTestTag("setup_later"))
        if (!passSetup) return
        session.tap("setup_later")
        session.await(hasTestTag("farm_name"))
    }

    /** The user leaves the app and opens it again, still logged in; its start checks for updates. */
    private fun reopen(vararg extras: String) {
        // Closing the current scenario before launching a new one gives a fresh app start; extras
        // such as show_update go to StandIn.launch.
        session.app?.close()
        session.app = StandIn.launch(*extras)
    }

    private fun openPanel(version: String) {
        // The banner must show this exact version text before it is tapped.
        session.await(hasTestTag("update_banner") and hasText("Versi $version tersedia"))
        session.tap("update_banner")
        session.await(hasTestTag("download_update"))
    }

    /** The owner comes back to the app, which found release 1.81, and starts its download from the panel. */
    private fun startDownload() {
        logIn()
        reopen()
        openPanel("1.81")
        session.tap("download_update")
        session.await(hasTestTag("update_download_progress"))
    }

    private val downloads get() = context.getSystemService(DownloadManager::class.java)!!
    private val stored get() = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * -1 when the app has not stored a download id.
     */
    private val downloadId get() = stored.getLong("download_id", -1)
    /**
     * Where the app puts release 82, the only release downloaded in these tests:
     * updates/release-82.apk under the app's external downloads directory.
     */
    private val apkFile get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/release-82.apk")

    /** The host's DownloadManager, which never completes under Robolectric: fetches the APK and reports success. */
    private fun deliver() {
        // Looks up, in Robolectric's shadow DownloadManager, the request the app queued under the
        // stored id.
        val request = shadowOf(shadowOf(downloads).getRequest(downloadId))
        // Fetches the APK from the request's URL and writes it to the destination the app chose,
        // creating parent directories first.
        val bytes = URL(request.uri.toString()).readBytes()
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Size and status are set before the completion broadcast, so the request already reads as
        // a successful, full download when the app's receiver gets downloadId.
        request.setBytesSoFar(bytes.size.toLong())
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        context.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId),
        )
    }

    /** The host's PackageManager: the installed app and the downloaded archive carry the same signer. */
    private fun signed(): SigningInfo = SigningInfo().also {
        // signed() is called once for the installed package and once for the archive, and both
        // calls give an identical single signature.
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(ByteArray(64) { 3 })))
    }

    /** The app opens Android's setting [action]; there the user allows installs from the app and comes back. */
    private fun allowInstallsIn(action: String) {
        // Polls for up to 30 seconds until the activity has started another activity for a result,
        // which is the settings screen.
        compose.waitUntil(30_000) {
            var started = false
            session.app!!.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }
            started
        }
        // The grant is set before the result comes back, as if the user had allowed installs on
        // that screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        session.app!!.onActivity { returnTo(it, action) }
    }

    private fun returnTo(activity: MainActivity, action: String) {
        // Takes the started intent and checks its action and that its data names this app's
        // package.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        assertEquals(Uri.parse("package:com.normeno.finance"), started.intent.data)
        // Returns RESULT_OK to the activity, as if the user came back from settings.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun newerReleaseShowsTheBannerAndThePanelWithItsNotes() {
        // Code 82 brings up the banner, while code 81 in the next test shows none.
        publish(82, "1.81", notes = listOf("Laporan bulanan lebih cepat.", "Perbaikan sinkronisasi."))
        logIn()
        reopen()
        openPanel("1.81")
        compose.onNodeWithText("Laporan bulanan lebih cepat.").assertExists()
        compose.onNodeWithText("Perbaikan sinkronisasi.").assertExists()
    }

    @Test
    fun showUpdateExtraOpensThePanelWithTheCurrentStateThenAMalformedManifestsError() {
        publish(81, "1.80")
        logIn()
        // The show_update extra opens the panel at launch; with 81 published it reports the
        // current version and shows no banner.
        reopen("show_update")
        session.await(hasText("Aplikasi sudah versi terbaru"))
        compose.onNodeWithTag("update_banner").assertDoesNotExist()
        // ab12 is far shorter than a SHA-256 hex digest, so the manual check must report the
        // invalid-file message.
        publish(82, "1.81", digest = "ab12")
        session.tap("check_update")
        session.await(hasTestTag("update_message") and hasText("Berkas pembaruan tidak valid."))
    }

    @Test
    fun startWithinSixHoursKeepsTheCheckedReleaseWhileCheckingNowFetches() {
        publish(82, "1.81")
        logIn()
        reopen()
        session.await(hasTestTag("update_banner") and hasText("Versi 1.81 tersedia"))
        // The second start comes within six hours of the first, so the panel still shows 1.81
        // although 1.82 is published; only check_update fetches the new manifest.
        publish(83, "1.82")
        reopen()
        openPanel("1.81")
        compose.onNodeWithText("Versi 1.81").assertExists()
        session.tap("check_update")
        session.await(hasText("Versi 1.82"))
    }

    @Test
    fun downloadIsHandedToDownloadManager() {
        publish(82, "1.81")
        startDownload()
        // The queued request must point at the manifest's apkUrl and write to apkFile.
        val request = shadowOf(shadowOf(downloads).getRequest(downloadId))
        assertEquals(Uri.parse("${standIn.url}/updates/app-82.apk"), request.uri)
        assertEquals(Uri.fromFile(apkFile), request.destination)
    }

    @Test
    fun downloadedFileThatDiffersFromTheManifestIsRefused() {
        // The manifest names the digest of 40,000 zero bytes, so the delivered APK fails the
        // check; the app then drops its DownloadManager request and offers the download again.
        publish(82, "1.81", digest = sha256(ByteArray(apk.size)))
        startDownload()
        deliver()
        session.await(hasTestTag("update_message") and hasText("APK tidak sesuai berkas pembaruan. Unduh ulang pembaruan."))
        compose.onNodeWithText("Unduh ulang pembaruan").assertExists()
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    @Test
    fun installGoesToTheUnknownSourcesSettingThenToTheInstaller() {
        publish(82, "1.81")
        // Installs are not allowed yet; the installed app and the archive at apkFile get the same
        // signer, and the archive claims this package at version 82.
        val packages = shadowOf(context.packageManager)
        packages.setCanRequestPackageInstalls(false)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signed()
        packages.setPackageArchiveInfo(
            apkFile.path,
            PackageInfo().apply { packageName = "com.normeno.finance"; longVersionCode = 82; signingInfo = signed() },
        )
        startDownload()
        deliver()
        // Installs from the app are not allowed yet: the verified APK waits for the user's grant.
        session.await(hasTestTag("install_update"))
        allowInstallsIn(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        // After the grant the install goes ahead without a message and opens exactly one
        // PackageInstaller session for this package.
        session.await(hasTestTag("update_install_progress"))
        compose.onNodeWithTag("update_message").assertDoesNotExist()
        val installing = context.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.normeno.finance", installing.appPackageName)

        // The installer replaces the app with 1.81: opened again, it offers no update and drops the download.
        packages.getInternalMutablePackageInfo(context.packageName).longVersionCode = 82
        reopen()
        // Once version 82 is installed, the app's start removes download_release; the test waits
        // up to 30 seconds for that.
        compose.waitUntil(30_000) { !stored.contains("download_release") }
        compose.onNodeWithTag("update_banner").assertDoesNotExist()
    }

    @Test
    fun scheduledJobChecksAndItsNotificationOpensThePanel() {
        publish(82, "1.81", notes = listOf("Laporan bulanan lebih cepat."))
        logIn()
        // With the app closed, the check has to come from the periodic, persisted job that is
        // already pending after login.
        session.app!!.close()
        val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(UpdateScheduler.JOB_ID)!!
        assertEquals(ComponentName(context, UpdateCheckService::class.java), job.service)
        assertTrue(job.isPeriodic && job.isPersisted)
        // POST_NOTIFICATIONS is granted before the job runs, so the service can post its
        // notification.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(UpdateCheckService::class.java)
        // Starts the job directly on a service built by Robolectric, with bare JobParameters
        // carrying UpdateScheduler.JOB_ID.
        service.onStartJob(
            JobParameters(null, null, UpdateScheduler.JOB_ID, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null),
        )
        // The check runs asynchronously; the test waits until the service has finished the job.
        compose.waitUntil(30_000) { shadowOf(service).isJobFinished }
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Versi 1.81 tersedia", shadowOf(notification).contentTitle)
        assertEquals("Laporan bulanan lebih cepat.", shadowOf(notification).contentText)
        // Launching the notification's saved content intent does what tapping the notification
        // would, and it must open the update sheet.
        session.app = ActivityScenario.launch(shadowOf(notification.contentIntent).savedIntent)
        session.await(hasTestTag("update_sheet"))
        compose.onNodeWithText("Versi 1.81").assertExists()
    }

    @Test
    fun currentAppOpensThePanelFromSettingsWhereTheSwitchCancelsAndRestoresTheScheduledCheck() {
        publish(81, "1.80")
        logIn()
        session.tap("settings")
        session.tap("settings_update")
        session.await(hasTestTag("update_sheet"))
        session.tap("check_update")
        session.await(hasText("Aplikasi sudah versi terbaru"))
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Turning the switch off cancels the pending job.
        session.tap("automatic_updates")
        compose.onNodeWithTag("automatic_updates").assertIsOff()
        assertNull(scheduler.getPendingJob(UpdateScheduler.JOB_ID))
        // Turned on again, it checks at once.
        publish(83, "1.82")
        // Switching it on again schedules the job under the same JOB_ID and shows the newly
        // published 1.82.
        session.tap("automatic_updates")
        session.await(hasText("Versi 1.82"))
        assertEquals(UpdateScheduler.JOB_ID, scheduler.getPendingJob(UpdateScheduler.JOB_ID)!!.id)
    }

    @Test
    fun accessSetupButtonsAskForInstallsAndNotifications() {
        // With installs not yet allowed, the setup screen stays and its install-access button
        // starts the settings flow.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        logIn(passSetup = false)
        session.tap("setup_install_access")
        allowInstallsIn(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        session.await(hasTestTag("setup_install_access_active"))
        session.tap("setup_notifications")
        // Plays the permission dialog: checks that only POST_NOTIFICATIONS was asked, grants it,
        // and passes the grant to the activity's result handler.
        session.app!!.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            shadowOf(it.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Each granted access turns its setup button active; continuing then leads to the
        // farm_name screen.
        session.await(hasTestTag("setup_notifications_active"))
        session.tap("setup_continue")
        session.await(hasTestTag("farm_name"))
    }
}
