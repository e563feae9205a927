/*
 * Logs in to and out of the book server over HttpURLConnection, building every request from a
 * connection first passed through RemoteBookClient.checkConnection. Login posts the trimmed
 * username and the password as JSON to /api/session. It refuses plain HTTP except to loopback and
 * emulator hosts, and returns the connection carrying the received token together with the parsed
 * user. Logout sends a DELETE to the same path with the bearer token and does not read the reply
 * body.
 */
package com.normeno.finance.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Klien login akun server; token sesi yang diterima harus berprefix `user:`. */
class AccountClient {
    fun login(baseUrl: String, username: String, password: String): AccountLogin {
        // The checked connection's baseUrl is used for every later step, not the raw argument.
        val connection = RemoteBookClient().checkConnection(SyncConnection(baseUrl))
        val parsed = URL(connection.baseUrl)
        // HTTP polos hanya diizinkan ke host lokal/emulator.
        require(parsed.protocol != "http" || parsed.host in setOf("localhost", "127.0.0.1", "10.0.2.2")) {
            "Gunakan HTTPS untuk mengirim username dan kata sandi."
        }
        val requestConnection = URL("${connection.baseUrl}/api/session").openConnection() as HttpURLConnection
        requestConnection.requestMethod = "POST"
        // Redirects are not followed, so the credentials are not resent to another location; a 3xx
        // reply counts as a failed login.
        requestConnection.instanceFollowRedirects = false
        requestConnection.connectTimeout = 5_000
        requestConnection.readTimeout = 8_000
        requestConnection.doOutput = true
        requestConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        requestConnection.setRequestProperty("Accept", "application/json")
        try {
            requestConnection.outputStream.bufferedWriter().use {
                it.write(JSONObject().put("username", username.trim()).put("password", password).toString())
            }
            val status = requestConnection.responseCode
            // A missing, unreadable or non-JSON body becomes an empty object, so the error text
            // falls back to the defaults below.
            val body = runCatching {
                JSONObject((if (status in 200..299) requestConnection.inputStream else requestConnection.errorStream)
                    ?.bufferedReader()?.use(java.io.BufferedReader::readText) ?: "{}")
            }.getOrDefault(JSONObject())
            // Only 200 succeeds; for example, 201 or 204 also throws, using the server's "error"
            // field when one is present.
            if (status != HttpURLConnection.HTTP_OK) {
                throw RemoteValidationFailure(
                    body.optString("error", if (status == HttpURLConnection.HTTP_NOT_FOUND) "Perbarui API server untuk mengaktifkan login akun." else "Login belum berhasil ($status).")
                )
            }
            val accessToken = body.getString("accessToken")
            // A token without the prefix fails with IllegalArgumentException rather than
            // RemoteValidationFailure.
            require(accessToken.startsWith("user:")) { "Sesi login server tidak valid." }
            return AccountLogin(
                connection = connection.copy(token = accessToken),
                user = body.getJSONObject("user").accountUser(),
            )
        } finally {
            requestConnection.disconnect()
        }
    }

    fun logout(connection: SyncConnection) {
        val safe = RemoteBookClient().checkConnection(connection)
        val request = URL("${safe.baseUrl}/api/session").openConnection() as HttpURLConnection
        request.requestMethod = "DELETE"
        request.instanceFollowRedirects = false
        request.connectTimeout = 3_500
        request.readTimeout = 5_000
        request.setRequestProperty("Authorization", "Bearer ${safe.token}")
        try {
            request.responseCode // Memicu request tanpa membaca body.
        } finally {
            request.disconnect()
        }
    }
}
