/*
 * Drives UpdateRepository.check through a fake manifest fetcher: serve maps the requested feed URL
 * to a response body, and manifest builds a valid release JSON beside that URL with key overrides
 * applied. One test follows a valid release through the AVAILABLE, stored, CURRENT and UNSUPPORTED
 * phases. The other feeds broken or mismatched manifests and expects ERROR, no release and the
 * given message. Robolectric supplies the application context that the repository is built with.
 */
package com.normeno.finance.update

import com.normeno.finance.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI

/** A check reads the feed of the selected server and keeps only a valid, newer release. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Each case reassigns this before a check, and the default fails any fetch made before that.
     */
    private var serve: (String) -> String = { error("no feed") }
    /**
     * The lambda reads serve at call time, so later reassignments take effect without building a
     * new repository.
     */
    private val repository = UpdateRepository(RuntimeEnvironment.getApplication(), fetchManifest = { serve(it) })

    /** The manifest a server would publish next to [feed], with [changes] applied (null removes a key). */
    private fun manifest(feed: String, vararg changes: Pair<String, Any?>): String {
        // Padding and uppercase are deliberate here: the first test expects versionName and the
        // notes trimmed and the digest lowercased. The APK URL sits beside the feed on the same
        // host.
        val json = JSONObject()
            .put("versionCode", 82)
            .put("versionName", " 1.81 ")
            .put("apkUrl", feed.replace("latest.json", "app-82.apk"))
            .put("sha256", "AB".repeat(32))
            .put("sizeBytes", 12_345_678)
            .put("minSdk", 26)
            .put("packageName", "com.normeno.finance")
            .put("releaseNotes", JSONArray(listOf(" Perbaikan sinkronisasi. ", "Laporan lebih cepat.")))
        // A null value removes the key, so a required field can be tested as missing.
        changes.forEach { (key, value) -> if (value == null) json.remove(key) else json.put(key, value) }
        return json.toString()
    }

    private fun checkAgainst(vararg changes: Pair<String, Any?>): UpdateUiState {
        serve = { manifest(it, *changes) }
        // force = true bypasses the stored result, so every case really reaches serve.
        return repository.check(force = true)
    }

    @Test
    fun newerReleaseIsOfferedAndTheInstalledVersionIsCurrent() {
        val offered = checkAgainst()
        assertEquals(UpdatePhase.AVAILABLE, offered.phase)
        val release = offered.release!!
        assertEquals("1.81", release.versionName)
        assertEquals("ab".repeat(32), release.sha256)
        assertEquals(listOf("Perbaikan sinkronisasi.", "Laporan lebih cepat."), release.releaseNotes)
        assertEquals("", offered.message)

        // Within six hours an unforced check keeps the stored result and does not ask the server.
        serve = { error("fetched again") }
        assertEquals(UpdatePhase.AVAILABLE, repository.check().phase)

        // Each checkAgainst forces a fresh fetch, so the stored AVAILABLE result does not mask
        // this case. A version code equal to the installed one is not newer, so no release is
        // kept.
        val current = checkAgainst("versionCode" to BuildConfig.VERSION_CODE)
        assertEquals(UpdatePhase.CURRENT, current.phase)
        assertNull(current.release)

        assertEquals(UpdatePhase.UNSUPPORTED, checkAgainst("minSdk" to 36).phase)
    }

    @Test
    fun invalidManifestIsRefusedWithItsMessage() {
        // A non-JSON body and a missing sizeBytes both give the generic connection message, while
        // each field-level fault has its own message.
        val refusals = listOf(
            { feed: String -> "<html>Bad gateway</html>" } to "Pembaruan belum dapat diperiksa. Periksa internet lalu coba lagi.",
            { feed: String -> manifest(feed, "sizeBytes" to null) } to "Pembaruan belum dapat diperiksa. Periksa internet lalu coba lagi.",
            { feed: String -> manifest(feed, "versionCode" to 82.5) } to "Angka versi pembaruan tidak valid.",
            { feed: String ->
                val host = URI(feed).host
                // The APK is moved to a subdomain of the feed host, and that subdomain is refused.
                manifest(feed, "apkUrl" to feed.replace(host, "mirror.$host").replace("latest.json", "app-82.apk"))
            } to "Alamat APK pembaruan tidak valid.",
            { feed: String -> manifest(feed, "sha256" to "ab".repeat(31)) } to "Berkas pembaruan tidak valid.",
            { feed: String -> manifest(feed, "packageName" to "com.example.other") } to "APK pembaruan berasal dari aplikasi lain.",
            { feed: String -> manifest(feed, "releaseNotes" to JSONArray(listOf("   "))) } to "Rincian pembaruan tidak valid.",
        )
        refusals.forEach { (feed, message) ->
            serve = feed
            val state = repository.check(force = true)
            assertEquals(message, state.message)
            // The message doubles as the assertion label, so a failure names the case that broke.
            assertEquals(message, UpdatePhase.ERROR, state.phase)
            assertNull(message, state.release)
        }
    }
}
