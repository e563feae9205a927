/*
 * Checks a downloaded update APK against its release record: verifyFile confirms the byte count
 * and SHA-256 digest, and verifyIdentity compares the package, version and signing certificates
 * with the installed app.
 */
package com.normeno.finance.update

import java.io.File
import java.security.MessageDigest

internal object UpdateArtifactValidator {
    fun verifyFile(file: File, release: AppRelease) {
        // Size is checked first, so a partial download fails without being hashed.
        require(file.isFile && file.length() == release.sizeBytes) { "Unduhan APK belum lengkap. Unduh ulang pembaruan." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32_768)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // UpdateManifest lowercases sha256, so it compares exactly with the lowercase output of
        // hex.
        require(hex(digest.digest()) == release.sha256) { "APK tidak sesuai berkas pembaruan. Unduh ulang pembaruan." }
    }

    fun verifyIdentity(apk: ApkIdentity, installed: ApkIdentity, release: AppRelease) {
        require(apk.packageName == installed.packageName && apk.packageName == release.packageName) { "APK pembaruan berasal dari aplikasi lain." }
        // A downgrade or a reinstall of the same versionCode is rejected.
        require(apk.versionCode == release.versionCode.toLong() && apk.versionCode > installed.versionCode) { "Versi APK tidak sesuai pembaruan." }
        // The installed app must expose its signing certificates and the APK must match them exactly
        require(installed.certificateHashes.isNotEmpty() && apk.certificateHashes == installed.certificateHashes) { "Tanda tangan APK berbeda. Gunakan pembaruan resmi Contoh Kas." }
    }

    /**
     * Masking with 0xff renders a byte of -1 as "ff" rather than as a negative value.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
