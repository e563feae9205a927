/*
 * Posts one update notification for a release in one of three states: available, downloaded and
 * ready, or waiting for Android's install confirmation. Each call recreates the channel, checks
 * that notifications can appear, and skips posting when the same state was the last one posted,
 * which is remembered in shared preferences.
 */
package com.normeno.finance.update

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.normeno.finance.MainActivity
import com.normeno.finance.R

class UpdateNotifications(private val context: Context) {
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    private val prefs get() = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)

    @SuppressLint("MissingPermission")
    fun show(release: AppRelease, ready: Boolean = false, confirmation: Boolean = false, sessionId: Int = -1) {
        // Recreating an existing channel keeps any importance the user already chose. Creating it
        // first lets canNotify look up a real channel.
        val channel = NotificationChannel(CHANNEL, "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Versi baru dan APK yang siap dipasang"
        manager.createNotificationChannel(channel)
        // The marker prevents showing the same notification state twice
        val marker = "${release.versionCode}:${if (confirmation) "confirmation:$sessionId" else if (ready) "ready" else "available"}"
        // Example: versionCode 42 gives "42:ready", or "42:confirmation:7" for session 7.
        // Confirmation outranks ready in the marker, so each new session id posts again.
        if (!canNotify() || prefs.getString("last_notification", "") == marker) return
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("show_update", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Every state reuses request code ID, so FLAG_UPDATE_CURRENT replaces the earlier pending
        // intent's extras.
        val pending = PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The title follows only ready, while the text puts confirmation first. The available text
        // needs releaseNotes to hold at least one entry.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_update_notification)
            .setContentTitle(if (ready) "Pembaruan siap dipasang" else "Versi ${release.versionName} tersedia")
            .setContentText(if (confirmation) "Android meminta konfirmasi. Ketuk untuk melanjutkan." else if (ready) "APK sudah diunduh. Lanjutkan pemasangan Android." else release.releaseNotes.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (confirmation) "Android meminta konfirmasi. Ketuk untuk melanjutkan." else if (ready) "APK sudah diunduh. Lanjutkan pemasangan Android." else release.releaseNotes.first()))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .addAction(0, if (ready) "Pasang pembaruan" else "Lihat pembaruan", pending)
            .build()
        try {
            manager.notify(ID, notification)
            // The marker is saved only after notify returns, so a SecurityException leaves it
            // unchanged and the next call retries.
            prefs.edit().putString("last_notification", marker).apply()
        } catch (e: SecurityException) {
        }
    }

    /**
     * The marker is not cleared here, so the same state is not posted again after cancelling.
     */
    fun cancel() = manager.cancel(ID)
    /**
     * Below API 33 no runtime permission exists. Notifications must also be enabled app-wide, and
     * the channel must not be blocked.
     */
    fun canNotify() = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
        manager.areNotificationsEnabled() &&
        manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE

    companion object {
        const val CHANNEL = "app-updates"
        const val ID = 1260
    }
}
