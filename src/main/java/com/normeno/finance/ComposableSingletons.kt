@file:Suppress("ObjectPropertyName", "LocalVariableName", "FunctionName")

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
    val `lambda-720284441`: (@Composable () -> Unit) = {
    }
    /**
     * Draws the full app over the fixed SourceData.book() instead of a loaded book state.
     */
    val `lambda-593858800`: (@Composable () -> Unit) = {
        NormenoApp(book = SourceData.book())
    }
    val `lambda-1242747096`: (@Composable () -> Unit) = {
        Text(text = "Periksa catatan")
    }
    val `lambda-1517431567`: (@Composable () -> Unit) = @Composable {
        // Empty background surface, the gate is drawn beside it
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = `lambda-624114250`,
        )
        // Offline gate with no-op retry and save handlers, so its buttons change nothing; the
        // trailing positional argument is false.
        DatabaseAccessGate(
            state = SyncUiState(phase = SyncPhase.OFFLINE),
            onRetry = {},
            onConfigure = { _, _ -> },
            false,
        )
    }
    val `lambda-284996739`: (@Composable () -> Unit) = @Composable {
        // Empty background surface, the gate is drawn beside it
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = `lambda-800514302`,
        )
        // Matches the offline gate except that sync keeps its SyncUiState defaults.
        DatabaseAccessGate(
            state = SyncUiState(),
            onRetry = {},
            onConfigure = { _, _ -> },
            false,
        )
    }
    val `lambda-934007005`: @Composable RowScope.() -> Unit = {
        Text(text = "Tutup")
    }
    val `lambda-1412292653`: (@Composable () -> Unit) = {
        Text(text = "Cadangan berhasil disimpan.")
    }
    /**
     * Empty content, so the surfaces paint only the background colour.
     */
    val `lambda-624114250`: (@Composable () -> Unit) = {
    }
    val `lambda-800514302`: (@Composable () -> Unit) = {
    }
    /**
     * Same message as the plain text lambda, wrapped in a Snackbar.
     */
    val `lambda-895830482`: (@Composable () -> Unit) = @Composable {
        Snackbar {
            Text(text = "Cadangan berhasil disimpan.")
        }
    }
}
