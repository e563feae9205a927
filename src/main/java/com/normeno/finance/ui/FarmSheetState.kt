package com.normeno.finance.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.normeno.finance.domain.FinanceBook

/**
 * The sheet a page has open ([open], null for none). A sheet saves through [save]: the sheet closes
 * once the saved book comes back, and a save that ends without a new book (refused, failed) leaves
 * it open for another try.
 */
internal class FarmSheet<T : Any> {
    var open by mutableStateOf<T?>(null)
    internal var awaiting by mutableStateOf(false)

    /** Hands [next] to [onSave]; a book equal to [book] has nothing to save and just closes. */
    fun save(book: FinanceBook, next: FinanceBook, onSave: (FinanceBook) -> Unit) {
        if (next == book) open = null else {
            awaiting = true
            onSave(next)
        }
    }
}

@Composable
internal fun <T : Any> rememberFarmSheet(book: FinanceBook, saving: Boolean): FarmSheet<T> {
    val sheet = remember { FarmSheet<T>() }
    LaunchedEffect(book) {
        if (sheet.awaiting) {
            sheet.awaiting = false
            sheet.open = null
        }
    }
    LaunchedEffect(saving) { if (!saving) sheet.awaiting = false }
    return sheet
}
