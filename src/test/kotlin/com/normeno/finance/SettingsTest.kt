package com.normeno.finance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.BookJson
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.FeatureArt
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The "Pengaturan usaha" sheet through MainActivity: the business settings, the JSON backup, the
 * icon credits and the logout, against the book server stand-in or on the debug demo book.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class SettingsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private var app: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        app?.close()
    }

    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Logs in, passes the update access setup and opens the settings sheet. */
    private fun openSettings(username: String, password: String) {
        app = standIn.enterShell(compose, username, password)
        compose.onNodeWithTag("settings").performClick()
        await(hasTestTag("settings_sheet"))
    }

    private fun openDemoSettings() {
        app = StandIn.launch("test_demo")
        await(hasTestTag("farm_name"))
        compose.onNodeWithTag("settings").performClick()
        await(hasTestTag("settings_sheet"))
    }

    @Test
    fun ownerRenamesTheFarmAndSeesItInTheHeaderAndOnAnInvoice() {
        openSettings("pemilik", "pemilik123")
        compose.onNodeWithTag("settings_farm_name").performTextReplacement("Peternakan Fajar")
        tap("settings_save")
        await(hasTestTag("farm_name") and hasText("Peternakan Fajar"))
        compose.onNodeWithTag("settings_sheet").assertDoesNotExist()
        // The invoice of a sale, as the payments page opens it, carries the new name.
        tap("nav_payments")
        compose.onNodeWithTag("payments_list").performScrollToNode(hasTestTag("sale_s1"))
        tap("sale_s1")
        tap("sale_invoice")
        await(hasText("Peternakan Fajar") and hasAnyAncestor(hasTestTag("invoice_preview")))
    }

    @Test
    fun exportWritesTheBookToThePickedFile() {
        openSettings("pemilik", "pemilik123")
        tap("settings_export")
        // The save dialog (CreateDocument) is answered with a file the user picks.
        var request: Intent? = null
        compose.waitUntil(30_000) {
            app!!.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.action)
        assertEquals("application/json", request!!.type)
        val picked = File.createTempFile("picked", ".json").apply { deleteOnExit() }
        app!!.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        compose.waitUntil(30_000) { picked.length() > 0 }
        val connection = AccountClient().login(standIn.url, "pemilik", "pemilik123").connection
        assertEquals(RemoteBookClient().fetch(connection).book, BookJson.decode(picked.readText()))
    }

    @Test
    fun employeeSeesTheSettingsReadOnlyAndLogsOutFromTheSheet() {
        openSettings("kasir", "kasir123")
        compose.onNodeWithTag("settings_farm_name").assertDoesNotExist()
        compose.onNode(hasText("Sunrise Poultry") and hasAnyAncestor(hasTestTag("settings_sheet"))).assertExists()
        tap("settings_logout")
        await(hasTestTag("login_url"))
        compose.onNodeWithTag("farm_name").assertDoesNotExist()
    }

    @Test
    fun settingsThatBreakTheRulesAreRefused() {
        openDemoSettings()
        compose.onNodeWithTag("settings_farm_name").performTextReplacement("Peternakan Lain")
        compose.onNodeWithTag("settings_kg_per_bundle").performTextReplacement("0")
        tap("settings_save")
        compose.onNodeWithTag("settings_error").performScrollTo().assertExists()
        compose.onNodeWithText("Konversi kg per ikat harus lebih dari nol.").assertExists()
        compose.onNodeWithTag("settings_kg_per_bundle").performTextReplacement("15")
        compose.onNodeWithTag("settings_opening_cash").performTextReplacement("satu juta")
        tap("settings_save")
        compose.onNodeWithText("Isi kas awal dengan angka yang valid.").assertExists()
        // Nothing was saved: the header keeps the book's name.
        compose.onNode(hasTestTag("farm_name") and hasText(SourceData.book().settings.farmName)).assertExists()
    }

    @Test
    fun iconCreditsNameEachArtworkAndOpenItsSource() {
        openDemoSettings()
        compose.onNodeWithText("Kredit ikon Flaticon").performScrollTo().performClick()
        FeatureArt.entries.forEach { compose.onNodeWithText("${it.label} — ${it.author}").assertExists() }
        val eggs = FeatureArt.EGGS
        compose.onNodeWithText("${eggs.label} — ${eggs.author}").performScrollTo().performClick()
        app!!.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(eggs.source, opened.dataString)
        }
    }
}
