package com.normeno.finance

import com.normeno.finance.data.SyncConnection

/** Status sinkronisasi server untuk ditampilkan di UI. */
data class SyncUiState(
    val phase: SyncPhase = SyncPhase.CONNECTING,
    val connection: SyncConnection = SyncConnection(),
    val lastSyncedMillis: Long? = null,
    val backupAvailable: Boolean = false,
    val detail: String = "",
)
