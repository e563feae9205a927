/*
 * Tests the two checks in UpdateArtifactValidator. verifyFile compares a downloaded file with the
 * release's byte size and SHA-256 digest. verifyIdentity compares the APK's package name, version
 * code and signer set with the release and with the installed app. Every refused case must throw
 * IllegalArgumentException, and its message must equal the text shown to the user.
 */
package com.normeno.finance.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.math.BigInteger
import java.security.MessageDigest

/** A downloaded APK is accepted only when it is exactly the published, signed release. */
class UpdateArtifactValidatorTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The content is deterministic: byte i is i*31 cut down to a byte. The expected digest below
     * is therefore computed from the same array that the test writes to disk.
     */
    private val bytes = ByteArray(100_000) { (it * 31).toByte() }
    private val release = AppRelease(
        versionCode = 82,
        versionName = "1.81",
        apkUrl = "https://books.example/updates/app-82.apk",
        sha256 = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))),
        sizeBytes = bytes.size.toLong(),
        minSdk = 26,
        releaseNotes = listOf("Perbaikan."),
        packageName = "com.normeno.finance",
    )

    private fun refusal(block: () -> Unit): String? = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun fileMustMatchSizeAndDigest() {
        val apk = folder.newFile("release-82.apk").apply { writeBytes(bytes) }
        UpdateArtifactValidator.verifyFile(apk, release)

        assertEquals(
            "Unduhan APK belum lengkap. Unduh ulang pembaruan.",
            refusal { UpdateArtifactValidator.verifyFile(apk.apply { writeBytes(bytes.copyOf(bytes.size - 1)) }, release) },
        )
        // The length stays the same, but byte 50,000 is changed by one, so only the digest
        // comparison can tell this file apart from the release.
        val tampered = bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals(
            "APK tidak sesuai berkas pembaruan. Unduh ulang pembaruan.",
            refusal { UpdateArtifactValidator.verifyFile(apk.apply { writeBytes(tampered) }, release) },
        )
    }

    @Test
    fun identityMustMatchReleaseAndInstalledSigners() {
        // The installed build 81 and the APK share the signer set, so the first call passes. Each
        // later case changes one field through copy().
        val installed = ApkIdentity("com.normeno.finance", 81L, setOf("aa11"))
        val apk = ApkIdentity("com.normeno.finance", 82L, setOf("aa11"))
        UpdateArtifactValidator.verifyIdentity(apk, installed, release)

        assertEquals(
            "Versi APK tidak sesuai pembaruan.",
            refusal { UpdateArtifactValidator.verifyIdentity(apk.copy(versionCode = 83L), installed, release) },
        )
        assertEquals(
            "Tanda tangan APK berbeda. Gunakan pembaruan resmi Contoh Kas.",
            refusal { UpdateArtifactValidator.verifyIdentity(apk.copy(certificateHashes = setOf("bb22")), installed, release) },
        )
        assertEquals(
            "APK pembaruan berasal dari aplikasi lain.",
            refusal { UpdateArtifactValidator.verifyIdentity(apk.copy(packageName = "com.example.other"), installed, release) },
        )
    }
}
