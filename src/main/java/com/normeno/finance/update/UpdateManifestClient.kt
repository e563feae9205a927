/*
 * Downloads the update feed over HTTPS with short timeouts, no redirects and a 64 KiB body limit,
 * maps HTTP failures to user-facing errors and returns the raw UTF-8 text for parsing.
 */
package com.normeno.finance.update

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

internal class UpdateManifestClient {
    fun fetch(feedUrl: String = UPDATE_FEED_URL): String {
        val manifest = URI(feedUrl)
        require(
            manifest.scheme == "https" &&
                !manifest.host.isNullOrBlank() &&
                manifest.userInfo == null &&
                manifest.query == null &&
                manifest.fragment == null
        ) { "Gunakan alamat server HTTPS untuk pembaruan aplikasi." }
        val connection = URL(feedUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 4_000
        connection.readTimeout = 6_000
        // Redirects are not followed, so a 301 or 302 reaches the non-200 branch and fails.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // 401, 403 and 404 are reported as the service being unavailable rather than as a
            // connection problem.
            if (connection.responseCode in listOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND)) {
                error("Layanan pembaruan belum tersedia. Coba lagi nanti.")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("Pembaruan belum dapat diperiksa. Periksa internet lalu coba lagi.")
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Cap the manifest size so a misbehaving server cannot exhaust memory
                    require(output.size() + count <= 65_536) { "Informasi pembaruan terlalu besar." }
                    output.write(buffer, 0, count)
                }
                String(output.toByteArray(), Charsets.UTF_8)
            }
        } finally {
            // disconnect runs both on success and on every thrown error.
            connection.disconnect()
        }
    }
}
