/*
 * Holds ready-made composable lambdas as properties of one object: an empty body, a sample app
 * built from SourceData's book, fixed Indonesian labels, a snackbar, and two full-screen previews
 * of DatabaseAccessGate. Each gate preview paints a background Surface and then the gate,
 * differing only in the SyncUiState it passes.
 */
package com.normeno.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.DatabaseAccessGate
import com.normeno.finance.ui.NormenoApp

object ComposableSingletons {
    val emptyContent: (@Composable () -> Unit) = {
    }
    val sampleApp: (@Composable () -> Unit) = {
        NormenoApp(book = SourceData.book())
    }
    val checkEntriesText: (@Composable () -> Unit) = {
        Text(text = "Periksa catatan")
    }
    val offlineGate: (@Composable () -> Unit) = @Composable {
        // Empty background surface, the gate is drawn beside it
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = offlineGateBackground,
        )
        // Called right after the Surface in the same lambda with no layout wrapper, with
        // do-nothing retry and configure callbacks and false as the fourth positional argument.
        DatabaseAccessGate(
            state = SyncUiState(phase = SyncPhase.OFFLINE),
            onRetry = {},
            onConfigure = { _, _ -> },
            false,
        )
    }
    val connectingGate: (@Composable () -> Unit) = @Composable {
        // Empty background surface, the gate is drawn beside it
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = connectingGateBackground,
        )
        // Passes a SyncUiState with every default, so the gate shows whatever phase that default
        // is, not an explicit one.
        DatabaseAccessGate(
            state = SyncUiState(),
            onRetry = {},
            onConfigure = { _, _ -> },
            false,
        )
    }
    val closeText: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup")
    }
    val backupSavedText: (@Composable () -> Unit) = {
        Text(text = "Cadangan berhasil disimpan.")
    }
    /**
     * Empty content for the gate Surfaces, which therefore show only the theme background colour.
     */
    val offlineGateBackground: (@Composable () -> Unit) = {
    }
    val connectingGateBackground: (@Composable () -> Unit) = {
    }
    /**
     * Same message as backupSavedText, wrapped in a Snackbar.
     */
    val backupSavedSnackbar: (@Composable () -> Unit) = @Composable {
        Snackbar {
            Text(text = "Cadangan berhasil disimpan.")
        }
    }
}
