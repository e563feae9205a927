package com.normeno.finance

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.data.SyncPreferences
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start of the app through MainActivity, against the book server stand-in, as a user goes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class StartTest {
    private val standIn = StandIn(FARM)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private var app: ActivityScenario<MainActivity>? = null

    private fun launch(vararg extras: String) {
        app = StandIn.launch(*extras)
    }

    @After
    fun close() {
        app?.close()
    }

    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(username: String, password: String) {
        launch()
        await(hasTestTag("login_url"))
        compose.onNodeWithTag("login_url").performTextReplacement(standIn.url)
        compose.onNodeWithTag("login_username").performTextInput(username)
        compose.onNodeWithTag("login_password").performTextInput(password)
        compose.onNodeWithTag("login_submit").performClick()
    }

    /** Logs in, passes the update access setup and waits for the book's shell. */
    private fun enterShell(username: String, password: String, farm: String = FARM) {
        logIn(username, password)
        val setup = hasTestTag("setup_later") or hasTestTag("setup_continue")
        await(setup)
        compose.onNode(setup).performClick()
        await(hasTestTag("farm_name") and hasText(farm))
    }

    private fun openSync() {
        compose.onNodeWithTag("sync_status").performClick()
        await(hasText("Koneksi database"))
    }

    @Test
    fun loginScreenShowsTheStoredServer() {
        launch()
        await(hasTestTag("login"))
        compose.onNodeWithTag("login_url").assertTextContains(SyncPreferences(ApplicationProvider.getApplicationContext()).baseUrl())
        compose.onNodeWithTag("login_username").assertExists()
        compose.onNodeWithTag("login_password").assertExists()
    }

    @Test
    fun ownerLogsInPassesSetupAndSeesTheBook() {
        enterShell("pemilik", "pemilik123")
        compose.onNodeWithText("Budi Santoso").assertExists()
        compose.onNodeWithText("Database terhubung").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        logIn("pemilik", "salah")
        await(hasTestTag("login_error") and hasText("Nama pengguna atau kata sandi salah."))
    }

    @Test
    fun employeeLogsInAndSeesTheServerReadOnly() {
        enterShell("kasir", "kasir123")
        compose.onNodeWithText("Kasir Eceran").assertExists()
        openSync()
        compose.onNodeWithText(standIn.url).assertExists()
        compose.onNodeWithTag("database_url").assertDoesNotExist()
    }

    @Test
    fun syncSheetShowsTheStateAndRefreshes() {
        enterShell("pemilik", "pemilik123")
        // Someone else renames the farm on the server meanwhile.
        val connection = AccountClient().login(standIn.url, "pemilik", "pemilik123").connection
        val remote = RemoteBookClient().fetch(connection)
        val renamed = remote.book!!.let { it.copy(settings = it.settings.copy(farmName = "Peternakan Baru")) }
        RemoteBookClient().upload(connection, renamed, remote.revision)
        openSync()
        // The header and the sheet both show the state.
        compose.onAllNodesWithText("Database terhubung").assertCountEquals(2)
        compose.onNodeWithText("Periksa koneksi").performClick()
        await(hasTestTag("farm_name") and hasText("Peternakan Baru"))
    }

    @Test
    fun ownerSetsAnotherServerAndToken() {
        val other = standIn.start("Peternakan Kedua")
        val token = AccountClient().login(other, "pemilik", "pemilik123").connection.token
        enterShell("pemilik", "pemilik123")
        openSync()
        compose.onNodeWithTag("database_url").performTextReplacement(other)
        compose.onNodeWithTag("database_token").performTextReplacement(token)
        compose.onNodeWithTag("database_connect").performClick()
        await(hasTestTag("farm_name") and hasText("Peternakan Kedua"))
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        enterShell("agus", "agus123")
        compose.onNodeWithTag("user_menu").performClick()
        compose.onNodeWithTag("logout").performClick()
        await(hasTestTag("login_url") and hasText(standIn.url))
        compose.onNodeWithTag("farm_name").assertDoesNotExist()
    }

    @Test
    fun tokenTheServerNoLongerKnowsEndsTheSession() {
        enterShell("pemilik", "pemilik123")
        // The server forgets the session, as after its own logout or a restart.
        AccountClient().logout(SyncPreferences(ApplicationProvider.getApplicationContext()).connection())
        openSync()
        compose.onNodeWithText("Periksa koneksi").performClick()
        await(hasTestTag("login_error") and hasText("Sesi berakhir. Silakan masuk kembali."))
    }

    @Test
    fun lostNetworkShowsTheDatabaseGateUntilItReconnects() {
        enterShell("pemilik", "pemilik123")
        StandIn.online(false)
        await(hasTestTag("database_required"))
        compose.onNodeWithText("Koneksi internet terputus", substring = true).assertExists()
        StandIn.online(true)
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("database_required")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Database terhubung").assertExists()
    }

    @Test
    fun demoExtraOpensTheDemoBookWithoutTheServer() {
        launch("test_demo")
        await(hasTestTag("farm_name") and hasText(com.normeno.finance.domain.SourceData.book().settings.farmName))
        compose.onNodeWithTag("login").assertDoesNotExist()
        compose.onNodeWithTag("user_menu").assertDoesNotExist()
    }

    private companion object {
        const val FARM = "Peternakan Uji"
    }
}
