/*
 * Keeps the sync server address, an encrypted access token, the signed-in user's profile and sync
 * progress (revision, pending flag, last sync time, feeding flag) in one private SharedPreferences
 * file. Tokens are encrypted through SecureTokenStore when written and decrypted when connection()
 * builds a SyncConnection. Each public writer commits synchronously and throws
 * IllegalStateException through check when the commit fails. Login, logout and server changes all
 * reset the revision to 0.
 */
package com.normeno.finance.data

import android.content.Context
import android.content.SharedPreferences

import com.normeno.finance.domain.AccessRole
import com.normeno.finance.domain.AppUser

class SyncPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("finance-sync-v1", Context.MODE_PRIVATE)
    private val secrets = SecureTokenStore()

    init {
        // A stored legacy server address resets the session and forces a full resync.
        if (isLegacyDefaultApiBaseUrl(prefs.getString("baseUrl", null))) {
            // Unlike the other writers, this reset uses apply, so the write is not confirmed
            // before the constructor returns.
            prefs.edit()
                .putString("baseUrl", DEFAULT_API_BASE_URL)
                .remove("tokenEncrypted")
                .remove("username")
                .remove("userName")
                .remove("userRole")
                .remove("feedingCloudReady")
                .putLong("revision", 0)
                .putBoolean("pending", true)
                .remove("lastSynced")
                .apply()
        }
    }

    fun baseUrl(): String = prefs.getString("baseUrl", null) ?: DEFAULT_API_BASE_URL

    fun connection(): SyncConnection {
        val baseUrl = baseUrl()
        // A missing entry, or any exception thrown by decrypt, yields an empty token instead of
        // failing.
        val token = runCatching { secrets.decrypt(prefs.getString("tokenEncrypted", "").orEmpty()) }
            .getOrDefault("")
        return SyncConnection(baseUrl, token)
    }

    fun revision(): Long = prefs.getLong("revision", 0)

    // Only tokens issued for a user login carry a stored user profile.
    fun user(): AppUser? = runCatching {
        // Because runCatching is inline, this return leaves user() directly. A missing profile
        // field (the !! throws) or an unknown role name also ends in null.
        if (!connection().token.startsWith("user:")) return null
        AppUser(
            username = prefs.getString("username", null)!!,
            name = prefs.getString("userName", null)!!,
            role = AccessRole.valueOf(prefs.getString("userRole", null)!!),
        )
    }.getOrNull()

    fun setLogin(login: AccountLogin) {
        // Clearing lastSynced and zeroing the revision makes the next sync start over for the new
        // account. The pending flag is left unchanged.
        val saved = prefs.edit()
            .putString("baseUrl", login.connection.baseUrl)
            .putString("tokenEncrypted", secrets.encrypt(login.connection.token))
            .putString("username", login.user.username)
            .putString("userName", login.user.name)
            .putString("userRole", login.user.role.name)
            .remove("lastSynced")
            .putLong("revision", 0)
            .commit()
        check(saved) { "Sesi login belum tersimpan." }
    }

    fun clearLogin() {
        val saved = prefs.edit()
            .remove("tokenEncrypted")
            .remove("username")
            .remove("userName")
            .remove("userRole")
            .remove("lastSynced")
            .putLong("revision", 0)
            .commit()
        check(saved) { "Sesi belum dapat dihapus. Coba lagi." }
    }

    fun pending(): Boolean = prefs.getBoolean("pending", false)

    fun feedingCloudReady(): Boolean = prefs.getBoolean("feedingCloudReady", false)

    fun markFeedingCloudReady() {
        val saved = prefs.edit().putBoolean("feedingCloudReady", true).commit()
        check(saved) { "Status sinkronisasi pakan belum tersimpan." }
    }

    /**
     * A stored 0 is treated the same as never synced.
     */
    fun lastSyncedMillis(): Long? = prefs.getLong("lastSynced", 0).takeIf { it > 0 }

    fun markPending() {
        val saved = prefs.edit().putBoolean("pending", true).commit()
        check(saved) { "Status sinkronisasi belum tersimpan." }
    }

    fun markSynced(revision: Long) {
        // The revision, the cleared pending flag and the timestamp go in one commit, so they are
        // saved together or not at all.
        val saved = prefs.edit()
            .putLong("revision", revision)
            .putBoolean("pending", false)
            .putLong("lastSynced", System.currentTimeMillis())
            .commit()
        check(saved) { "Status sinkronisasi belum tersimpan." }
    }

    fun setConnection(connection: SyncConnection) {
        // A new connection also marks local data pending and drops the feeding-ready flag, so both
        // are redone against the new server.
        val saved = prefs.edit()
            .putString("baseUrl", connection.baseUrl)
            .putString("tokenEncrypted", secrets.encrypt(connection.token))
            .putLong("revision", 0)
            .putBoolean("pending", true)
            .remove("feedingCloudReady")
            .remove("lastSynced")
            .commit()
        check(saved) { "Konfigurasi server belum tersimpan." }
    }
}
