/*
 * Immutable snapshot of the finance screen: loaded book, progress flags, error texts, sync status
 * and signed-in user; defaults start loading with nothing loaded.
 */
package com.normeno.finance

import com.normeno.finance.domain.AppUser
import com.normeno.finance.domain.FinanceBook

data class BookState(
    val book: FinanceBook? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val sync: SyncUiState = SyncUiState(),
    val user: AppUser? = null,
    val loggingIn: Boolean = false,
    val loginError: String? = null,
)
