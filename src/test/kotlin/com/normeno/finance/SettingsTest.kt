/*
 * Opens the business settings sheet through MainActivity and checks each action it offers:
 * renaming the farm, the JSON backup, the read-only view for employees with logout, refused
 * settings, and the icon credits. Tests either log in to the book server started by StandIn
 * through openSettings, or launch with the test_demo extra through openDemoSettings. Either way
 * the sheet is opened by tapping settings and waiting for settings_sheet. Only then do the tests
 * type into it or tap its buttons.
 */
package com.normeno.finance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import com.normeno.finance.data.BookJson
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.FeatureArt
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The "Pengaturan usaha" sheet through MainActivity: the business settings, the JSON backup, the
 * icon credits, the update panel and the logout, against the book server stand-in or on the debug demo book.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class SettingsTest {
    /**
     * The PageSession rule supplies both the running app and the compose test host that the tests
     * use.
     */
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /** Logs in, passes the update access setup and opens the settings sheet. */
    private fun openSettings(username: String, password: String) {
        // Logs in, then passes the update access setup.
        session.enterShell(username, password)
        session.tap("settings")
        session.await(hasTestTag("settings_sheet"))
    }

    private fun openDemoSettings() {
        // The test_demo extra opens the demo book without the login screen, so the test waits for
        // the header instead.
        session.app = StandIn.launch("test_demo")
        session.await(hasTestTag("farm_name"))
        session.tap("settings")
        session.await(hasTestTag("settings_sheet"))
    }

    /**
     * Native graphics mode is requested so that text is measured by real layout, which the
     * overflow check below relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ownerRenamesTheFarmAndSeesItInTheHeaderAndOnAnInvoice() {
        openSettings("pemilik", "pemilik123")
        session.type("settings_farm_name", "Peternakan Mentari Pagi")
        session.tap("settings_save")
        // The sheet closes on a successful save, and the header already shows the new name.
        session.await(hasTestTag("farm_name") and hasText("Peternakan Mentari Pagi"))
        compose.onNodeWithTag("settings_sheet").assertDoesNotExist()
        // Beside the sync chip, the gear and the user, the whole name shows.
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the header text's layout, so the test can read
        // whether the text was cut off.
        compose.onNodeWithTag("farm_name").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // single also proves the header has exactly one text layout.
        assertFalse(layout.single().hasVisualOverflow)
        // The invoice of a sale, as the payments page opens it, carries the new name.
        session.tap("nav_payments")
        compose.onNodeWithTag("payments_list").performScrollToNode(hasTestTag("sale_s1"))
        session.tap("sale_s1")
        session.tap("sale_invoice")
        session.await(hasText("Peternakan Mentari Pagi") and hasAnyAncestor(hasTestTag("invoice_preview")))
    }

    @Test
    fun exportWritesTheBookToThePickedFile() {
        // Only the owner reaches the export button here.
        openSettings("pemilik", "pemilik123")
        session.tap("settings_export")
        // The save dialog (CreateDocument) is answered with a file the user picks.
        var request: Intent? = null
        // The result request is peeked rather than consumed, so it is still pending when the test
        // answers it below.
        compose.waitUntil(30_000) {
            session.app!!.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            request != null
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.action)
        assertEquals("application/json", request!!.type)
        // The temporary file stands for the file the user picks, and it is deleted when the JVM
        // exits.
        val picked = File.createTempFile("picked", ".json").apply { deleteOnExit() }
        session.app!!.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // Sending RESULT_OK with the file's Uri answers the CreateDocument request, which
            // makes the app write the backup there.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // The write happens after the result arrives, so the test waits for the file to become
        // non-empty.
        compose.waitUntil(30_000) { picked.length() > 0 }
        // The file must decode to exactly the owner's book, field for field.
        assertEquals(session.ownerBook(), BookJson.decode(picked.readText()))
        // The sheet closed as the backup started, so the outcome shows.
        session.await(hasText("Cadangan berhasil disimpan."))
        compose.onNodeWithTag("settings_sheet").assertDoesNotExist()
    }

    @Test
    fun employeeSeesTheSettingsReadOnlyAndLogsOutFromTheSheet() {
        openSettings("kasir", "kasir123")
        // The farm name field is absent for the employee, so the settings cannot be edited.
        compose.onNodeWithTag("settings_farm_name").assertDoesNotExist()
        // The farm name is still shown, but only as text inside the sheet.
        compose.onNode(hasText("Sunrise Poultry") and hasAnyAncestor(hasTestTag("settings_sheet"))).assertExists()
        session.tap("settings_logout")
        // After logout the login screen is back, which the login URL field shows.
        session.await(hasTestTag("login_url"))
        compose.onNodeWithTag("farm_name").assertDoesNotExist()
    }

    @Test
    fun settingsThatBreakTheRulesAreRefused() {
        openDemoSettings()
        session.type("settings_farm_name", "Peternakan Lain")
        // A conversion of 0 kg per bundle breaks the rule that it must be above zero.
        session.type("settings_kg_per_bundle", "0")
        session.tap("settings_save")
        // The error may sit below the fold, so it is scrolled into view before the check.
        compose.onNodeWithTag("settings_error").performScrollTo().assertExists()
        compose.onNodeWithText("Konversi kg per ikat harus lebih dari nol.").assertExists()
        // Restoring 15 makes the next error come only from the opening cash.
        session.type("settings_kg_per_bundle", "15")
        // Opening cash written in words is not a number, so the save is refused.
        session.type("settings_opening_cash", "satu juta")
        session.tap("settings_save")
        compose.onNodeWithText("Isi kas awal dengan angka yang valid.").assertExists()
        // Nothing was saved: the header keeps the book's name.
        compose.onNode(hasTestTag("farm_name") and hasText(SourceData.book().settings.farmName)).assertExists()
    }

    @Test
    fun iconCreditsNameEachArtworkAndOpenItsSource() {
        openDemoSettings()
        // The credits section is opened by its label after scrolling to it.
        compose.onNodeWithText("Kredit ikon Flaticon").performScrollTo().performClick()
        // Each artwork must be listed as label — author.
        FeatureArt.entries.forEach { compose.onNodeWithText("${it.label} — ${it.author}").assertExists() }
        val eggs = FeatureArt.EGGS
        compose.onNodeWithText("${eggs.label} — ${eggs.author}").performScrollTo().performClick()
        // Clicking a credit starts a VIEW intent whose data is that artwork's source.
        session.app!!.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(eggs.source, opened.dataString)
        }
    }
}
