package com.normeno.finance.update

/** Identity facts of an APK: package name, version code and certificate hashes. */
data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val certificateHashes: Set<String>,
)
