/*
 * Parses the JSON update feed into an AppRelease and rejects any field that is malformed or out of
 * range; each rule failure throws IllegalArgumentException with a user-facing message, and an
 * absent key throws JSONException.
 */
package com.normeno.finance.update

import org.json.JSONObject
import java.net.URI

internal object UpdateManifest {
    fun decode(
        text: String,
        expectedPackage: String,
        feedUrl: String = UPDATE_FEED_URL
    ): AppRelease {
        val json = JSONObject(text)
        val feed = URI(feedUrl)
        // An unset port is -1 on both URIs, so an APK URL that names an explicit port fails
        // against a feed that names none.
        val apk = URI(json.getString("apkUrl"))
        // The APK must be a plain HTTPS path on the same origin as the feed
        require(
            feed.scheme == "https" &&
                apk.scheme == "https" &&
                apk.host != null &&
                apk.host.equals(feed.host, ignoreCase = true) &&
                apk.port == feed.port &&
                apk.userInfo == null &&
                apk.fragment == null &&
                apk.query == null &&
                apk.path.endsWith(".apk") &&
                !apk.path.contains("..")
        ) { "Alamat APK pembaruan tidak valid." }
        val code = json.getInt("versionCode")
        val name = json.getString("versionName").trim()
        // Lowercasing lets an uppercase digest pass the 64-character hex check below.
        val hash = json.getString("sha256").lowercase()
        val size = json.getLong("sizeBytes")
        val minSdk = json.getInt("minSdk")
        val packageName = json.getString("packageName")
        // Numbers must be written as plain digits, not as decimals or strings with signs
        val numericFields = listOf("versionCode", "sizeBytes", "minSdk")
        // A versionCode of 3.5 is read by getInt as 3 but prints as "3.5", so it fails here.
        require(numericFields.all { json.get(it).toString().matches(Regex("[0-9]+")) }) {
            "Angka versi pembaruan tidak valid."
        }
        require(
            code > 0 &&
                name.length in 1..80 &&
                minSdk >= 26
        ) { "Versi pembaruan tidak valid." }
        require(
            hash.matches(Regex("[a-f0-9]{64}")) &&
                size in 1L..300_000_000L
        ) { "Berkas pembaruan tidak valid." }
        require(packageName == expectedPackage) { "APK pembaruan berasal dari aplikasi lain." }
        val notes = json.getJSONArray("releaseNotes")
        require(notes.length() in 1..20) { "Rincian pembaruan belum tersedia." }
        val lines = (0 until notes.length()).map { notes.getString(it).trim() }
        // A note of only spaces trims to empty and fails the 1 to 600 character rule.
        require(lines.all { it.length in 1..600 }) { "Rincian pembaruan tidak valid." }
        return AppRelease(
            versionCode = code,
            versionName = name,
            apkUrl = apk.toASCIIString(),
            sha256 = hash,
            sizeBytes = size,
            minSdk = minSdk,
            releaseNotes = lines,
            packageName = packageName
        )
    }
}
