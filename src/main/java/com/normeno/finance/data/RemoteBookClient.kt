/*
 * Talks to the book server at baseUrl plus /api/book: fetch does a GET and turns the JSON reply
 * into a RemoteSnapshot, while upload first calls fetch, refuses with RemoteUpgradeRequired when
 * the book holds data the server's flags don't cover, then PUTs the encoded book with the expected
 * revision. Both go through request, which runs checkConnection on every call, so a bad address or
 * an insecure token fails before a connection is opened. Status codes map to separate exceptions:
 * 401 to RemoteAuthFailure, 409 to RemoteConflict, 403 and 422 to RemoteValidationFailure,
 * anything else to IllegalStateException.
 */
package com.normeno.finance.data

import com.normeno.finance.BuildConfig
import com.normeno.finance.domain.AppUser
import com.normeno.finance.domain.EmployeeSalaryType
import com.normeno.finance.domain.EmploymentBook
import com.normeno.finance.domain.FeedingBook
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.defaultFeedCoops
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Default address used by SyncConnection when none is given.
 */
const val DEFAULT_API_BASE_URL = "https://books.example"

private val LEGACY_DEFAULT_API_BASE_URLS = setOf(
    "https://legacy-one.example",
    "https://legacy-two.example",
)

/**
 * Whitespace and trailing slashes are stripped before comparing, so a padded address with a final
 * slash still matches; null gives false.
 */
fun isLegacyDefaultApiBaseUrl(baseUrl: String?): Boolean =
    baseUrl?.trim()?.trimEnd('/') in LEGACY_DEFAULT_API_BASE_URLS

/** Server address and bearer token for /api/book; a blank token sends no Authorization header. */
data class SyncConnection(val baseUrl: String = DEFAULT_API_BASE_URL, val token: String = "")

/**
 * One GET /api/book: the revision, the stored book (null when the server has none yet), the
 * server's feature flags and the signed-in user, if the server sent one.
 */
data class RemoteSnapshot(
    val revision: Long,
    val book: FinanceBook?,
    val supportsCreamPricing: Boolean,
    val supportsEggStockTypes: Boolean,
    val supportsFeeding: Boolean,
    val supportsGeneralSales: Boolean,
    val supportsEmployeeCosts: Boolean,
    val supportsEmployeeAttendance: Boolean,
    val supportsEmployeeSalaryTypes: Boolean,
    val supportsEmployeeDeductions: Boolean,
    val user: AppUser?,
    val supportsFeedMixes: Boolean,
    val supportsDailyFeedConsumption: Boolean,
    val supportsFeedCoops: Boolean,
    val supportsCoopHarvests: Boolean,
    val supportsCoopHarvestExtraKg: Boolean,
)

class RemoteBookClient : BookServer {
    /**
     * Returns a copy with trimmed address and token, or throws IllegalArgumentException through
     * require; URL itself throws MalformedURLException for an unknown protocol.
     */
    fun checkConnection(connection: SyncConnection): SyncConnection {
        // Dropping trailing slashes keeps request from producing a double slash before /api/book.
        val cleanUrl = connection.baseUrl.trim().trimEnd('/')
        val url = URL(cleanUrl)
        // Credentials, query and fragment are refused because request appends a path to the
        // address as written.
        require(
            url.host.isNotBlank() &&
                url.userInfo == null &&
                url.query == null &&
                url.ref == null
        ) { "Alamat server tidak valid." }
        // Plain http passes only in debug builds.
        require(
            url.protocol == "https" ||
                (BuildConfig.DEBUG && url.protocol == "http")
        ) { "Gunakan HTTPS untuk server hosting." }
        require(
            url.protocol != "http" ||
                connection.token.isBlank() ||
                url.host in setOf("localhost", "127.0.0.1", "10.0.2.2")
        ) {
            "Token akses hanya boleh dikirim melalui HTTPS."
        }
        return connection.copy(
            baseUrl = cleanUrl,
            token = connection.token.trim()
        )
    }

    override fun fetch(connection: SyncConnection): RemoteSnapshot {
        val http = request(connection, "GET")
        try {
            // Reading inputStream only on 200 keeps error bodies unread; every other code throws
            // before parsing.
            val body = when (http.responseCode) {
                HttpURLConnection.HTTP_OK -> http.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw RemoteAuthFailure()
                else -> throw IllegalStateException("Server belum tersedia (${http.responseCode}).")
            }
            val root = JSONObject(body)
            // A reply without "features" yields null here, and every flag then ends up false.
            val features = root.optJSONArray("features")
            // Each flag is true only when some entry equals its exact name; entries that aren't
            // strings read as "" and never match.
            val supportsCreamPricing = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "creamPricePerKg" }
            } == true
            // getLong throws JSONException when revision is missing, so a reply without it fails
            // the whole fetch.
            val revision = root.getLong("revision")
            // isNull is also true for an absent key, so a missing or null "book" both give a null
            // book.
            val remoteBook = if (root.isNull("book")) null else BookJson.decode(root.getJSONObject("book").toString())
            val supportsStockTypes = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "eggStockTypes" }
            } == true
            val supportsFeeding = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "feeding" }
            } == true
            val supportsSales = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "generalSales" }
            } == true
            val supportsEmployeeCosts = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "employeeDailyCosts" }
            } == true
            val supportsAttendance = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "employeeAttendance" }
            } == true
            val supportsSalaryTypes = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "employeeSalaryTypes" }
            } == true
            val supportsEmployeeDeductions = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "employeeDeductions" }
            } == true
            // A user object without "username" is treated as no user.
            val remoteUser = root.optJSONObject("user")
                ?.takeIf { it.has("username") }
                ?.accountUser()
            val supportsFeedMixes = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "feedMixes" }
            } == true
            val supportsDailyFeedConsumption = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "dailyFeedConsumption" }
            } == true
            val supportsFeedCoops = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "feedCoops" }
            } == true
            val supportsCoopHarvests = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "coopHarvests" }
            } == true
            val supportsCoopHarvestExtraKg = features?.let { list ->
                (0 until list.length()).any { list.optString(it) == "coopHarvestExtraKg" }
            } == true
            // Arguments are positional, so their order must follow RemoteSnapshot's declaration;
            // supportsStockTypes fills supportsEggStockTypes and supportsSales fills
            // supportsGeneralSales.
            return RemoteSnapshot(
                revision,
                remoteBook,
                supportsCreamPricing,
                supportsStockTypes,
                supportsFeeding,
                supportsSales,
                supportsEmployeeCosts,
                supportsAttendance,
                supportsSalaryTypes,
                supportsEmployeeDeductions,
                remoteUser,
                supportsFeedMixes,
                supportsDailyFeedConsumption,
                supportsFeedCoops,
                supportsCoopHarvests,
                supportsCoopHarvestExtraKg
            )
        } finally {
            // Runs on every path, including the throws above.
            http.disconnect()
        }
    }

    override fun upload(connection: SyncConnection, book: FinanceBook, expectedRevision: Long): Long {
        // Needs both a positive bundle count and a price; bundles without a price don't need the
        // cream pricing feature.
        val usesCream = book.sales.any { it.creamBundles.signum() > 0 && it.creamPricePerKg != null }
        // Any of three signs counts: positive harvested bundles, a non-null wetan value, or a
        // retail allocation of type "CREAM".
        val usesCreamStock = book.dailyHarvests.any {
            it.creamBundles.signum() > 0 || it.wetanCreamBundles != null
        } || book.retailAllocations.any { it.eggType == "CREAM" }
        // A fresh GET so the checks use the server's current flags; expectedRevision still comes
        // from the caller, not from this snapshot.
        val remote = fetch(connection)
        // Each check throws before the PUT, so nothing is sent when any fails, and the first
        // failing check decides the message shown.
        if (book.feeding.coopHarvests.isNotEmpty() && !remote.supportsCoopHarvests) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL perolehan kandang sebelum menyimpan perolehan dan harga telur per kandang.")
        }
        if (book.feeding.coopHarvests.any { it.extraKg.signum() > 0 } && !remote.supportsCoopHarvestExtraKg) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL untuk menyimpan kolom Lebih (kg) pada perolehan kandang.")
        }
        // Coops differing from defaultFeedCoops, or any consumption naming a coop, both need the
        // coop feature.
        if (book.feeding.coops != defaultFeedCoops() ||
            book.feeding.dailyConsumptions.any { it.coopCode != null }
        ) {
            if (!remote.supportsFeedCoops) {
                throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL kandang pakan sebelum menyimpan konsumsi per kandang atau mengubah daftar kandang.")
            }
        }
        if (book.feeding.dailyConsumptions.isNotEmpty() && !remote.supportsDailyFeedConsumption) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL konsumsi harian pakan sebelum menyimpan jumlah sak yang digunakan.")
        }
        if (book.feeding.mixes.isNotEmpty() && !remote.supportsFeedMixes) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL campuran pakan sebelum menyimpan resep 150 kg dan biaya premix.")
        }
        if (book.employment.employees.any { it.deductions.isNotEmpty() } && !remote.supportsEmployeeDeductions) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL potongan gaji sebelum menyimpan potongan khusus.")
        }
        if (
            book.employment.employees.any { employee ->
                employee.salaries.any { it.salaryType == EmployeeSalaryType.DAILY }
            } &&
            !remote.supportsEmployeeSalaryTypes
        ) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL tipe gaji karyawan sebelum menyimpan gaji harian.")
        }
        // Any employment data other than an empty EmploymentBook needs employee cost support.
        if (book.employment != EmploymentBook() && !remote.supportsEmployeeCosts) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL biaya karyawan sebelum menyimpan beban atau pembayaran upah.")
        }
        if (book.employment.employees.any { it.attendance.isNotEmpty() } && !remote.supportsEmployeeAttendance) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL kehadiran karyawan agar pilihan izin, libur, dan gaji harian tersimpan.")
        }
        if (book.sales.any { it.buyerType == "GENERAL" } && !remote.supportsGeneralSales) {
            throw RemoteUpgradeRequired("Perbarui API MySQL agar penjualan umum kg dan ons tetap terpisah dari Bakul dan Eceran. Penyimpanan membutuhkan koneksi database.")
        }
        // && binds tighter than ||, so this reads (usesCream && no cream pricing) ||
        // (usesCreamStock && no stock types), throwing RemoteUpgradeRequired with its default
        // message.
        if (usesCream && !remote.supportsCreamPricing || usesCreamStock && !remote.supportsEggStockTypes) throw RemoteUpgradeRequired()
        if (book.feeding != FeedingBook() && !remote.supportsFeeding) {
            throw RemoteUpgradeRequired("Perbarui API dan tabel MySQL pakan agar harga serta konsumsi harian dapat disinkronkan. Penyimpanan membutuhkan koneksi database.")
        }
        val http = request(connection, "PUT")
        try {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Sections the server lacks are left out by the encoder flags; the feeding keys below
            // have no such flag and are removed afterwards.
            val encodedBook = JSONObject(
                BookJson.encode(
                    book,
                    includeLocalFeeding = remote.supportsFeeding,
                    includeEmployeeCosts = remote.supportsEmployeeCosts,
                    includeEmployeeAttendance = remote.supportsEmployeeAttendance,
                    includeEmployeeSalaryTypes = remote.supportsEmployeeSalaryTypes,
                    includeEmployeeDeductions = remote.supportsEmployeeDeductions,
                    includeCoopHarvestExtraKg = remote.supportsCoopHarvestExtraKg
                )
            )
            // optJSONObject returns null when feeding is absent, which skips the remove.
            if (!remote.supportsFeedMixes) {
                encodedBook.optJSONObject("feeding")?.remove("mixes")
            }
            if (!remote.supportsDailyFeedConsumption) {
                encodedBook.optJSONObject("feeding")?.remove("dailyConsumptions")
            }
            if (!remote.supportsFeedCoops) {
                encodedBook.optJSONObject("feeding")?.remove("coops")
            }
            if (!remote.supportsCoopHarvests) {
                encodedBook.optJSONObject("feeding")?.remove("coopHarvests")
            }
            // Non-owners only send retail allocations, cash-in and retail-linked or general sales.
            val outgoingBook = remote.user
                ?.takeIf { !it.isOwner }
                ?.let {
                    JSONObject()
                        .put("version", 1)
                        .put("retailAllocations", encodedBook.getJSONArray("retailAllocations"))
                        .put("cashIn", encodedBook.getJSONArray("cashIn"))
                        .put(
                            "sales",
                            JSONArray().apply {
                                val sales = encodedBook.getJSONArray("sales")
                                for (index in 0 until sales.length()) {
                                    val sale = sales.getJSONObject(index)
                                    // Example: sales with a retailAllocationId, a GENERAL buyer,
                                    // and neither, keep the first two and drop the third.
                                    if (
                                        !sale.isNull("retailAllocationId") ||
                                        sale.optString("buyerType") == "GENERAL"
                                    ) {
                                        put(sale)
                                    }
                                }
                            }
                        )
                } ?: encodedBook
            // expectedRevision travels with the book; a 409 reply's revision is surfaced through
            // RemoteConflict.
            val payload = JSONObject()
                .put("expectedRevision", expectedRevision)
                .put("book", outgoingBook)
            // The body must be fully written before responseCode, which waits for the server's
            // reply.
            http.outputStream.bufferedWriter().use { it.write(payload.toString()) }
            return when (http.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = http.inputStream.bufferedReader().use { it.readText() }
                    // The new revision returned here becomes the caller's next expectedRevision.
                    JSONObject(body).getLong("revision")
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw RemoteAuthFailure()
                HttpURLConnection.HTTP_CONFLICT -> {
                    // On 409 the body is on errorStream; a body without revision throws
                    // JSONException instead of RemoteConflict.
                    val body = http.errorStream.bufferedReader().use { it.readText() }
                    throw RemoteConflict(JSONObject(body).getLong("revision"))
                }
                422,
                HttpURLConnection.HTTP_FORBIDDEN ->
                    throw RemoteValidationFailure(
                        runCatching {
                            // errorStream can be null and the body may lack "error"; runCatching
                            // turns either into the default message.
                            JSONObject(http.errorStream.bufferedReader().use { it.readText() })
                                .getString("error")
                        }.getOrDefault(
                            "Catatan belum diterima database. Periksa jumlah, harga, dan pembayaran."
                        )
                    )
                else -> throw IllegalStateException("Server belum menyimpan data (${http.responseCode}).")
            }
        } finally {
            http.disconnect()
        }
    }

    /**
     * Validation runs on every request, so a connection that failed checkConnection never reaches
     * openConnection.
     */
    private fun request(connection: SyncConnection, method: String): HttpURLConnection {
        val safe = checkConnection(connection)
        return (URL("${safe.baseUrl}/api/book").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirect replies come back as their own status and fall into the else branches of
            // fetch and upload.
            instanceFollowRedirects = false
            // Timeouts are in milliseconds; exceeding them throws SocketTimeoutException from the
            // caller's read.
            connectTimeout = 3_500
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            // A blank token sends no Authorization header at all.
            if (safe.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${safe.token}")
        }
    }
}
