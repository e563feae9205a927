/*
 * Walks through the app's start as a user would: the login screen, logging in to the book server
 * that StandIn starts, the sync sheet, switching to another server, logout, an expired session,
 * losing the network, and the demo launch. StandIn is built with FARM, so its book carries that
 * name. Because enterShell waits for FARM in the header, every test that uses it knows the book
 * came from the server. Some tests then change the server's side while the app runs, through seed,
 * AccountClient or StandIn.online, and wait for the screen to follow.
 */
package com.normeno.finance

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextContains
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.SyncPreferences
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start of the app through MainActivity, against the book server stand-in, as a user goes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class StartTest {
    /**
     * The server's demo book is renamed to FARM, which makes a header showing FARM proof that the
     * book came from this server.
     */
    private val standIn = StandIn(FARM)

    /**
     * The StandIn is handed to PageSession, so the same server runs for the test and the session
     * logs in to its url.
     */
    @get:Rule
    val session = PageSession(standIn)
    private val compose = session.compose

    /** Logs in, passes the update access setup and waits for the book's shell with this farm's name. */
    private fun enterShell(username: String, password: String) {
        session.enterShell(username, password)
        session.await(hasTestTag("farm_name") and hasText(FARM))
    }

    private fun openSync() {
        session.tap("sync_status")
        session.await(hasText("Koneksi database"))
    }

    @Test
    fun loginScreenShowsTheStoredServer() {
        // Launched without extras, the app shows the login screen instead of the demo book.
        session.app = StandIn.launch()
        session.await(hasTestTag("login"))
        // The URL field starts with the server address kept in SyncPreferences.
        compose.onNodeWithTag("login_url").assertTextContains(SyncPreferences(ApplicationProvider.getApplicationContext()).baseUrl())
        compose.onNodeWithTag("login_username").assertExists()
        compose.onNodeWithTag("login_password").assertExists()
    }

    @Test
    fun ownerLogsInPassesSetupAndSeesTheBook() {
        enterShell("pemilik", "pemilik123")
        // The owner's name appears in the shell, and the sync status reads as connected.
        compose.onNodeWithText("Budi Santoso").assertExists()
        compose.onNodeWithText("Database terhubung").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        // The wrong password is sent to the server, and the server's own message is shown.
        session.logIn("pemilik", "salah")
        session.await(hasTestTag("login_error") and hasText("Nama pengguna atau kata sandi salah."))
    }

    @Test
    fun employeeLogsInAndSeesTheServerReadOnly() {
        enterShell("kasir", "kasir123")
        compose.onNodeWithText("Kasir Eceran").assertExists()
        openSync()
        // The employee sees the server address only as text, since the editable database_url field
        // is absent.
        compose.onNodeWithText(standIn.url).assertExists()
        compose.onNodeWithTag("database_url").assertDoesNotExist()
    }

    @Test
    fun syncSheetShowsTheStateAndRefreshes() {
        enterShell("pemilik", "pemilik123")
        // Someone else renames the farm on the server meanwhile.
        session.seed { it.copy(settings = it.settings.copy(farmName = "Peternakan Baru")) }
        openSync()
        // The header and the sheet both show the state.
        compose.onAllNodesWithText("Database terhubung").assertCountEquals(2)
        // Checking the connection reloads the book, so the header picks up the new name.
        compose.onNodeWithText("Periksa koneksi").performClick()
        session.await(hasTestTag("farm_name") and hasText("Peternakan Baru"))
    }

    @Test
    fun ownerSetsAnotherServerAndToken() {
        // A second server starts with its own book name and a different port.
        val other = standIn.start("Peternakan Kedua")
        // The token comes from logging in to the second server directly, not through the app.
        val token = AccountClient().login(other, "pemilik", "pemilik123").connection.token
        enterShell("pemilik", "pemilik123")
        openSync()
        session.type("database_url", other)
        session.type("database_token", token)
        // Connecting with the new URL and token loads the second book, so its name replaces FARM
        // in the header.
        session.tap("database_connect")
        session.await(hasTestTag("farm_name") and hasText("Peternakan Kedua"))
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        // Logout is tested with a third user account.
        enterShell("agus", "agus123")
        session.tap("settings")
        session.await(hasTestTag("settings_sheet"))
        session.tap("settings_logout")
        // The login screen comes back with the address of the server that was last used.
        session.await(hasTestTag("login_url") and hasText(standIn.url))
        compose.onNodeWithTag("farm_name").assertDoesNotExist()
    }

    @Test
    fun tokenTheServerNoLongerKnowsEndsTheSession() {
        enterShell("pemilik", "pemilik123")
        // The server forgets the session, as after its own logout or a restart.
        AccountClient().logout(SyncPreferences(ApplicationProvider.getApplicationContext()).connection())
        openSync()
        // The next check sends the token the server has forgotten, and the app ends the session.
        compose.onNodeWithText("Periksa koneksi").performClick()
        session.await(hasTestTag("login_error") and hasText("Sesi berakhir. Silakan masuk kembali."))
    }

    @Test
    fun lostNetworkShowsTheDatabaseGateUntilItReconnects() {
        enterShell("pemilik", "pemilik123")
        // Taking internet away from the active network triggers the app's network callbacks, which
        // show the gate.
        StandIn.online(false)
        session.await(hasTestTag("database_required"))
        compose.onNodeWithText("Koneksi internet terputus", substring = true).assertExists()
        StandIn.online(true)
        // Once internet returns the gate disappears, and the app reports itself connected again.
        session.gone("database_required")
        compose.onNodeWithText("Database terhubung").assertExists()
    }

    @Test
    fun demoExtraOpensTheDemoBookWithoutTheServer() {
        session.app = StandIn.launch("test_demo")
        // The header shows the demo book's own name, and no server login takes place.
        session.await(hasTestTag("farm_name") and hasText(com.normeno.finance.domain.SourceData.book().settings.farmName))
        compose.onNodeWithTag("login").assertDoesNotExist()
    }

    private companion object {
        /**
         * This name is the one the server's book is renamed to, and enterShell waits for it.
         */
        const val FARM = "Peternakan Uji"
    }
}
