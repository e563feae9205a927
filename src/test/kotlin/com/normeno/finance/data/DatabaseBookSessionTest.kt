package com.normeno.finance.data

import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.EmploymentBook
import com.normeno.finance.domain.FinanceBook
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseBookSessionTest {
    private val required = listOf("feeding", "generalSales", "eggStockTypes", "creamPricePerKg")
    private var features = required
    private var revision = 1L
    private var stored = JSONObject(BookJson.encode(FinanceBook()))
    private var puts = 0

    /** A one-resource book server on loopback, keeping the revision rules of PUT /api/book. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/book") { exchange ->
            val (status, body) = synchronized(this@DatabaseBookSessionTest) {
                if (exchange.requestMethod == "GET") {
                    200 to JSONObject().put("revision", revision).put("book", stored)
                        .put("features", JSONArray(features))
                } else {
                    puts++
                    val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                    if (request.getLong("expectedRevision") != revision) {
                        409 to JSONObject().put("revision", revision)
                    } else {
                        stored = request.getJSONObject("book")
                        revision++
                        200 to JSONObject().put("revision", revision)
                    }
                }
            }
            val bytes = body.toString().encodeToByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val connection = SyncConnection("http://127.0.0.1:${server.address.port}/", "user:ani")

    @After
    fun stop() = server.stop(0)

    @Test
    fun savesOnTheFetchedRevisionAndRefusesToOverwriteAChangedBook() {
        val phone = DatabaseBookSession()
        val tablet = DatabaseBookSession()
        val original = phone.connect(connection)
        tablet.connect(connection)

        val renamed = original.copy(settings = original.settings.copy(farmName = "Kandang Baru"))
        phone.save(connection, original, renamed)
        assertEquals(2L, phone.revision)
        assertEquals("Kandang Baru", DatabaseBookSession().connect(connection).settings.farmName)

        // The tablet still holds revision 1: the server answers 409 and nothing is overwritten.
        val conflict = assertThrows(RemoteConflict::class.java) {
            tablet.save(connection, original, original.copy(sales = emptyList()))
        }
        assertEquals(2L, conflict.serverRevision)
        assertEquals(1L, tablet.revision)
        assertEquals("Kandang Baru", DatabaseBookSession().connect(connection).settings.farmName)

        // A base book other than the fetched one is refused before any request.
        val putsBefore = puts
        assertThrows(IllegalStateException::class.java) { phone.save(connection, original, renamed) }
        assertEquals(putsBefore, puts)
    }

    @Test
    fun refusesServersWithoutTheNeededFeatures() {
        features = required - "creamPricePerKg"
        val session = DatabaseBookSession()
        assertThrows(IllegalArgumentException::class.java) { session.connect(connection) }
        assertNull(session.book)

        features = required
        val book = session.connect(connection)
        val employee = Employee(
            id = "sari",
            name = "Sari",
            salaries = listOf(EmployeeSalary(LocalDate.of(2026, 8, 1), BigDecimal("3000000"))),
        )
        assertThrows(RemoteUpgradeRequired::class.java) {
            session.save(connection, book, book.copy(employment = EmploymentBook(listOf(employee))))
        }
        assertEquals(0, puts)
        assertEquals(1L, session.revision)
    }
}
