/*
 * Checks how DatabaseBookSession connects to the book server that StandIn starts, and how its
 * saves follow the server's revision rules. Two sessions on the same connection show what happens
 * when one saves and the other then saves on an older revision. Servers started without certain
 * features show the refusals at connect and at save. After each refusal the tests read the
 * revision back from the server to prove nothing was written.
 */
package com.normeno.finance.data

import com.normeno.finance.StandIn
import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.EmploymentBook
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the book server stand-in, which keeps the revision rules of PUT /api/book. */
@RunWith(RobolectricTestRunner::class)
class DatabaseBookSessionTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Each call logs in afresh and returns a connection for the given server, which defaults to
     * the one started before the test.
     */
    private fun owner(url: String = standIn.url) = AccountClient().login(url, "pemilik", "pemilik123").connection

    @Test
    fun savesOnTheFetchedRevisionAndRefusesToOverwriteAChangedBook() {
        val connection = owner()
        val phone = DatabaseBookSession()
        val tablet = DatabaseBookSession()
        val original = phone.connect(connection)
        // Both sessions fetch the same book at revision 1.
        tablet.connect(connection)

        val renamed = original.copy(settings = original.settings.copy(farmName = "Kandang Baru"))
        phone.save(connection, original, renamed)
        // Saving on the fetched revision 1 moves the server to revision 2, and the session keeps
        // that number.
        assertEquals(2L, phone.revision)
        // A fresh session fetches the book again, proving the rename was stored on the server.
        assertEquals("Kandang Baru", DatabaseBookSession().connect(connection).settings.farmName)

        // The tablet still holds revision 1: the server answers 409 and nothing is overwritten.
        val conflict = assertThrows(RemoteConflict::class.java) {
            tablet.save(connection, original, original.copy(sales = emptyList()))
        }
        // The conflict reports the server's revision 2, and the tablet's own revision stays at 1.
        assertEquals(2L, conflict.serverRevision)
        assertEquals(1L, tablet.revision)
        assertEquals("Kandang Baru", DatabaseBookSession().connect(connection).settings.farmName)

        // A base book other than the fetched one is refused before any request: the server keeps revision 2.
        assertThrows(IllegalStateException::class.java) { phone.save(connection, original, renamed) }
        // The phone's base book is now the renamed one, so passing original is refused locally.
        assertEquals(2L, RemoteBookClient().fetch(connection).revision)
    }

    @Test
    fun refusesServersWithoutTheNeededFeatures() {
        val session = DatabaseBookSession()
        // A server missing creamPricePerKg is refused at connect.
        assertThrows(IllegalArgumentException::class.java) { session.connect(owner(standIn.start(null, "creamPricePerKg"))) }
        // The failed connect leaves the session without a book.
        assertNull(session.book)

        val connection = owner(standIn.start(null, "employeeDailyCosts"))
        val book = session.connect(connection)
        val employee = Employee(
            id = "sari",
            name = "Sari",
            salaries = listOf(EmployeeSalary(LocalDate.of(2026, 8, 1), BigDecimal("3000000"))),
        )
        assertThrows(RemoteUpgradeRequired::class.java) {
            // Changing employment on a server without employeeDailyCosts requires an upgrade, so
            // the save is refused.
            session.save(connection, book, book.copy(employment = EmploymentBook(listOf(employee))))
        }
        // Both the server and the session stay at revision 1, so nothing was written.
        assertEquals(1L, RemoteBookClient().fetch(connection).revision)
        assertEquals(1L, session.revision)
    }
}
