package com.normeno.finance.update

/**
 * A published release of the app.
 * [sha256] is the expected digest of the APK at [apkUrl].
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val releaseNotes: List<String>,
    val packageName: String,
) {
    /**
     * Strictly greater, so an equal version code does not count as newer.
     */
    fun isNewerThan(installedCode: Int): Boolean = versionCode > installedCode
    /**
     * Inclusive, so a device at exactly minSdk is supported.
     */
    fun supports(sdk: Int): Boolean = sdk >= minSdk
}
