package com.normeno.finance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.domain.FinanceBook
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * A user's way into one page of the app against [standIn]: the owner's book on the server, log in,
 * the page. As a test's rule it starts [standIn] around [compose] and closes the app after the test.
 */
class PageSession(private val standIn: StandIn = StandIn()) : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    var app: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIn).around(compose).apply(object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { app?.close() }
        }, description)

    fun await(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()
    }

    /** Waits for [text] inside the node tagged [tag]. */
    fun awaitIn(tag: String, text: String) = await(hasTestTag(tag) and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))))

    // A second bottom sheet under Robolectric does not always get injected touches, so the taps
    // go through the click action that a screen reader uses, wherever the page has scrolled the control.
    fun tap(tag: String) {
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Replaces the text of the field tagged [tag] (a field may share its tag with the card that opens it). */
    fun type(tag: String, text: String) {
        compose.onNode(hasTestTag(tag) and hasSetTextAction()).performTextReplacement(text)
    }

    /** The book on the server as the owner sees it. */
    fun ownerBook(): FinanceBook = RemoteBookClient().fetch(owner()).book!!

    /** The owner changes the book on the server before the user comes. */
    fun seed(change: (FinanceBook) -> FinanceBook) {
        val connection = owner()
        val remote = RemoteBookClient().fetch(connection)
        RemoteBookClient().upload(connection, change(remote.book!!), remote.revision)
    }

    private fun owner() = AccountClient().login(standIn.url, "pemilik", "pemilik123").connection

    /** Starts the app as the home screen does and logs in to the stand-in as [username]. */
    fun logIn(username: String, password: String) {
        app = StandIn.launch()
        await(hasTestTag("login_url"))
        type("login_url", standIn.url)
        type("login_username", username)
        type("login_password", password)
        tap("login_submit")
    }

    /** Logs in as [username], passes the update access setup and waits for the book's shell. */
    fun enterShell(username: String = "pemilik", password: String = "pemilik123") {
        logIn(username, password)
        val setup = hasTestTag("setup_later") or hasTestTag("setup_continue")
        await(setup)
        compose.onNode(setup).performSemanticsAction(SemanticsActions.OnClick)
        await(hasTestTag("farm_name"))
    }

    /** Logs in as [username], passes the update access setup and opens the page tagged [page]. */
    fun open(page: String, username: String = "pemilik", password: String = "pemilik123") {
        enterShell(username, password)
        go(page)
    }

    fun go(page: String) {
        tap("nav_$page")
        await(hasTestTag("page_$page"))
    }
}
