package com.normeno.finance

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.normeno.finance.data.AccountClient
import com.normeno.finance.data.RemoteBookClient
import com.normeno.finance.domain.FinanceBook

/** A user's way into one page of the app against [standIn]: the owner's book on the server, log in, the page. */
class PageSession(private val standIn: StandIn, private val compose: ComposeTestRule) {
    private var app: ActivityScenario<MainActivity>? = null

    fun close() {
        app?.close()
    }

    fun await(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [text] inside the node tagged [tag]. */
    fun awaitIn(tag: String, text: String) = await(hasTestTag(tag) and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))))

    fun tap(tag: String) {
        compose.onNodeWithTag(tag).performClick()
    }

    fun type(tag: String, text: String) {
        compose.onNodeWithTag(tag).performTextInput(text)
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

    /** Logs in as [username], passes the update access setup and opens the page tagged [page]. */
    fun open(page: String, username: String = "pemilik", password: String = "pemilik123") {
        app = standIn.enterShell(compose, username, password)
        go(page)
    }

    fun go(page: String) {
        compose.onNodeWithTag("nav_$page").performScrollTo().performClick()
        await(hasTestTag("page_$page"))
    }
}
