package com.normeno.finance

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.normeno.finance.data.SyncConnection
import com.normeno.finance.data.SyncPreferences
import com.normeno.finance.stubs.AndroidKeyStoreProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app in its host (Robolectric) the way the home screen does, against the
 * book server stand-in, then writes a picture of the screen to
 * `<build.dir>/launcher/screen.png` and its texts to `screen.txt` beside it. Left out of the
 * default test run (surefire excludes `*Launcher*`). System properties:
 * - `server`: the address of a stand-in started by hand, stored as the app's server setting;
 *   without it the launcher starts one ([StandIn]) and stops it at the end;
 * - `certs`: the hand-started stand-in's `--cert-dir` (`<build.dir>/stub-certs`);
 * - `login`: `user:password` to sign in and pass the update access setup; without it the login
 *   screen shows;
 * - `extras`: MainActivity's debug extras, comma-separated (test_demo, test_empty).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppLauncher {
    private val standIn = StandIn().takeIf { System.getProperty("server") == null }
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn ?: RuleChain.emptyRuleChain()).around(compose)

    @Test
    fun launch() {
        val buildDir = File(System.getProperty("build.dir", "target"))
        val extras = System.getProperty("extras").orEmpty().split(',').filter { it.isNotBlank() }
        AndroidKeyStoreProvider.install()
        StandIn.online(true)
        if (extras.isEmpty()) {
            if (standIn == null) StandIn.trust(File(System.getProperty("certs", File(buildDir, "stub-certs").path)))
            SyncPreferences(ApplicationProvider.getApplicationContext())
                .setConnection(SyncConnection(System.getProperty("server") ?: standIn!!.url))
        }
        val scenario = StandIn.launch(*extras.toTypedArray())
        System.getProperty("login")?.takeIf { extras.isEmpty() }?.let { login ->
            await("login_username")
            compose.onNodeWithTag("login_username").performTextInput(login.substringBefore(':'))
            compose.onNodeWithTag("login_password").performTextInput(login.substringAfter(':'))
            compose.onNodeWithTag("login_submit").performClick()
            await("setup_later", "setup_continue", "login_error")
            if (compose.onAllNodes(hasTestTag("login_error")).fetchSemanticsNodes().isEmpty()) {
                compose.onNode(hasTestTag("setup_later") or hasTestTag("setup_continue")).performClick()
                await("farm_name", "database_required")
            }
        }
        compose.waitForIdle()
        val out = File(buildDir, "launcher").apply { mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = mutableListOf<String>()
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { collect(it, texts) }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println(texts.joinToString("\n"))
    }

    private fun await(vararg tags: String) = compose.waitUntil(20_000) {
        tags.any { compose.onAllNodes(hasTestTag(it)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun collect(node: SemanticsNode, texts: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach { collect(it, texts) }
    }
}
