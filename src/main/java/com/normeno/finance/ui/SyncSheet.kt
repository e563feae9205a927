/*
 * Renders the database connection UI in Compose: a modal dialog that blocks the screen until the
 * sync phase is SYNCED, and a dismissible bottom sheet that shows the current status. Both read
 * SyncUiState, turn its phase into an icon and label through syncIcon and syncLabel, and reuse
 * DatabaseConnectionForm for URL and token entry. Data flows in only through the state argument,
 * and user actions flow out through the onRetry, onConfigure, onLogout and onDismiss callbacks.
 * The only local state is the dialog's showSettings flag and the form's text fields.
 */
package com.normeno.finance.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.normeno.finance.SyncPhase
import com.normeno.finance.SyncUiState
import com.normeno.finance.ui.theme.AppShape

/**
 * Only four phases get their own text, and every other SyncPhase value falls to the disconnected
 * label through else, so a new phase shows that text unless it gets its own branch.
 */
fun syncLabel(phase: SyncPhase) = when (phase) {
    SyncPhase.SYNCED -> "Database terhubung"
    SyncPhase.CONNECTING -> "Menghubungkan database"
    SyncPhase.AUTH_REQUIRED -> "Token diperlukan"
    SyncPhase.CONFLICT -> "Database berubah"
    else -> "Database terputus"
}

/**
 * AUTH_REQUIRED and CONFLICT share one warning icon, and any unlisted phase gets the offline
 * cloud, the same fallback that syncLabel uses.
 */
fun syncIcon(phase: SyncPhase) = when (phase) {
    SyncPhase.SYNCED -> Icons.Rounded.CloudDone
    SyncPhase.CONNECTING -> Icons.Rounded.Sync
    SyncPhase.AUTH_REQUIRED, SyncPhase.CONFLICT -> Icons.Rounded.SyncProblem
    else -> Icons.Rounded.CloudOff
}

/**
 * The retry parameter defaults to onRetry, and the retry button calls it, so a caller can give
 * that button a different action; onRetry is not read anywhere else in this body.
 */
@Composable
fun DatabaseAccessGate(
    state: SyncUiState,
    onRetry: () -> Unit,
    onConfigure: (String, String) -> Unit,
    allowConfigure: Boolean = true,
    onLogout: (() -> Unit)? = null,
    retry: () -> Unit = onRetry
) {
    // This returns before remember is called, so reaching SYNCED drops the dialog and its
    // showSettings state; if the phase later leaves SYNCED, the settings start hidden again.
    if (state.phase == SyncPhase.SYNCED) return
    var showSettings by remember { mutableStateOf(false) }
    val connecting = state.phase == SyncPhase.CONNECTING
    // The empty onDismissRequest and both dismiss flags set to false mean back presses and outside
    // taps do nothing, so the dialog goes away only when a SYNCED state arrives.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // usePlatformDefaultWidth is off, so this widthIn cap of 460dp, not the platform default,
        // sets the dialog's width.
        Surface(
            Modifier
                .padding(20.dp)
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .testTag("database_required"),
            shape = AppShape.card
        ) {
            // The height cap plus verticalScroll let the content scroll when imePadding shrinks
            // the space while the keyboard is open.
            Column(
                Modifier
                    .heightIn(max = 660.dp)
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Icon(
                    syncIcon(state.phase),
                    null,
                    Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    if (connecting) "Cek koneksi database" else "Koneksi database diperlukan",
                    style = MaterialTheme.typography.headlineSmall
                )
                if (connecting) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    Text(
                        state.detail.ifBlank { "Hubungkan internet dan database untuk melanjutkan." },
                        style = MaterialTheme.typography.bodyMedium
                    )
                    AppButton(
                        retry,
                        Modifier
                            .fillMaxWidth()
                            .testTag("database_retry"),
                        shape = AppShape.field
                    ) {
                        Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // Under CONFLICT the same retry callback is used, and only the label
                        // changes.
                        Text(if (state.phase == SyncPhase.CONFLICT) "Muat ulang database" else "Coba lagi")
                    }
                }
                // The form appears when configuring is allowed, no check is running, and either
                // the user opened the settings or the phase is AUTH_REQUIRED. For example, with
                // AUTH_REQUIRED and allowConfigure true, it shows even while showSettings is
                // false.
                AnimatedVisibility(allowConfigure && !connecting && (showSettings || state.phase == SyncPhase.AUTH_REQUIRED)) {
                    DatabaseConnectionForm(state, onConfigure)
                }
                if (allowConfigure && !connecting && state.phase != SyncPhase.AUTH_REQUIRED) {
                    TextButton(
                        { showSettings = !showSettings },
                        Modifier.testTag("database_settings")
                    ) { Text(if (showSettings) "Sembunyikan pengaturan" else "Pengaturan koneksi") }
                }
                // Logout is offered only when the caller passes a callback, and it is hidden while
                // connecting.
                if (onLogout != null && !connecting) {
                    TextButton(
                        onLogout,
                        Modifier.fillMaxWidth()
                    ) { Text("Keluar") }
                }
            }
        }
    }
}

/**
 * Unlike the gate, this sheet can be closed through onDismiss in any phase. With accountSession
 * set, it shows the base URL as read-only text instead of the editable form.
 */
@Composable
fun SyncSheet(
    state: SyncUiState,
    onDismiss: () -> Unit,
    onConfigure: (String, String) -> Unit,
    onRetry: () -> Unit,
    accountSession: Boolean = false
) {
    AppBottomSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 660.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(24.dp),
            Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(syncIcon(state.phase), null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    "Koneksi database",
                    Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                    style = MaterialTheme.typography.titleLarge
                )
                AppIconButton(onDismiss, content = { Icon(Icons.Rounded.Close, "Tutup") })
            }
            Text(syncLabel(state.phase), color = MaterialTheme.colorScheme.primary)
            if (accountSession) {
                Text(state.connection.baseUrl, style = MaterialTheme.typography.bodyMedium)
            } else {
                DatabaseConnectionForm(state, onConfigure)
            }
            // The check button stays on screen but is disabled during CONNECTING, so retries
            // cannot be started twice while one is running.
            TextButton(
                onRetry,
                Modifier.fillMaxWidth(),
                enabled = state.phase != SyncPhase.CONNECTING
            ) {
                Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Periksa koneksi")
            }
        }
    }
}

/**
 * Holds local edits of the URL and token and passes both, exactly as typed and without trimming,
 * to onConfigure.
 */
@Composable
private fun DatabaseConnectionForm(state: SyncUiState, onConfigure: (String, String) -> Unit) {
    // Keying remember on the state's baseUrl resets the field whenever that value changes
    // upstream, which discards unsaved typing. If the value stays the same, edits survive
    // recomposition.
    var url by remember(state.connection.baseUrl) { mutableStateOf(state.connection.baseUrl) }
    // The token uses its own key, so a new token resets only this field and leaves a URL being
    // edited in place.
    var token by remember(state.connection.token) { mutableStateOf(state.connection.token) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppTextField(
            url,
            { url = it },
            Modifier
                .fillMaxWidth()
                .testTag("database_url"),
            label = { Text("URL server") },
            shape = AppShape.field
        )
        AppTextField(
            token,
            { token = it },
            Modifier
                .fillMaxWidth()
                .testTag("database_token"),
            label = { Text("Token akses") },
            shape = AppShape.field,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // Enabled only when no check is running and both fields contain non-whitespace text. For
        // example, a token of three spaces counts as blank and keeps the button disabled.
        AppButton(
            { onConfigure(url, token) },
            Modifier
                .fillMaxWidth()
                .testTag("database_connect"),
            enabled = state.phase != SyncPhase.CONNECTING && url.isNotBlank() && token.isNotBlank(),
            shape = AppShape.field
        ) {
            Icon(Icons.Rounded.Sync, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Hubungkan")
        }
    }
}
