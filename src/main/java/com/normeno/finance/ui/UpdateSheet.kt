/*
 * Renders the in-app update UI: a compact banner that opens the update sheet, and the sheet
 * itself. Both draw everything from an UpdateUiState whose phase picks the titles, progress
 * indicators and buttons. The composables hold no state of their own beyond the sheet's scroll
 * position. Every user action is forwarded through a callback, so the screen changes only after
 * the caller updates the state. Release details appear only when state.release is non-null, and
 * byte counts are shown as megabytes through updateMegabytes.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.ui.theme.AppShape
import com.normeno.finance.update.UpdatePhase
import com.normeno.finance.update.UpdateUiState
import java.util.Locale

@Composable
fun UpdateBanner(state: UpdateUiState, onOpen: () -> Unit) {
    // The title follows the phase: DOWNLOADING and VERIFYING share one title, and every phase not
    // listed, such as AVAILABLE, shows the release's version name.
    val title = when (state.phase) {
        UpdatePhase.READY -> "Pembaruan siap dipasang"
        UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING -> "Mengunduh pembaruan"
        UpdatePhase.INSTALLING -> "Memasang pembaruan"
        else -> "Versi ${state.release?.versionName} tersedia"
    }
    // The whole surface is the click target, so a tap anywhere on the banner calls onOpen.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp).testTag("update_banner"),
        shape = AppShape.field, color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Row(Modifier.heightIn(min = 60.dp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            // The weight of 1f gives the text column all remaining width, which keeps the chevron
            // pinned to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
                Text("Lihat pembaruan fitur", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

@Composable
fun UpdateSheet(
    state: UpdateUiState, onDismiss: () -> Unit, onCheck: () -> Unit, onDownload: () -> Unit,
    onInstall: () -> Unit, onNotifications: () -> Unit, onAutomaticChecks: (Boolean) -> Unit
) {
    // The same onDismiss goes to AppBottomSheet and to the "Nanti" button at the bottom.
    AppBottomSheet(onDismiss) {
        // The 680dp height cap combined with verticalScroll makes long release notes scroll inside
        // the sheet instead of growing it. The navigation bar padding keeps the last controls
        // clear of the system bar.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 680.dp).verticalScroll(rememberScrollState()).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 24.dp).testTag("update_sheet"),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The installed version is a fixed literal here; it is not read from the state.
            ScreenHeading("Pembaruan aplikasi", "Versi terpasang 1.80", Icons.Rounded.SystemUpdate, true)
            // Copying to a local val lets Kotlin smart-cast it to non-null inside the branch below
            // and in the later when.
            val release = state.release
            if (release != null) {
                Surface(shape = AppShape.card, color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.AutoAwesome, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                            Text("Versi ${release.versionName}", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.headlineSmall)
                        }
                        Text("Yang baru", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
                        // There is one row per release note, in list order. An empty list leaves
                        // only the "Yang baru" heading.
                        release.releaseNotes.forEach {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                Icon(Icons.Rounded.CheckCircle, null, Modifier.padding(top = 2.dp).size(18.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
                                Text(it, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // For example, a sizeBytes of 5,242,880 is shown as "Unduhan 5,0 MB".
                        Text("Unduhan ${updateMegabytes(release.sizeBytes)} MB", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                Surface(shape = AppShape.card, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Without a release, only the CURRENT phase gets the verified icon and the
                        // up-to-date text. Every other phase shows the generic update wording.
                        Icon(
                            if (state.phase == UpdatePhase.CURRENT) Icons.Rounded.Verified else Icons.Rounded.SystemUpdate,
                            null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            if (state.phase == UpdatePhase.CURRENT) "Aplikasi sudah versi terbaru"
                            else "Fitur baru, langsung dari aplikasi",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text("Periksa versi baru dan perbarui tanpa menghapus aplikasi.", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // The action area depends on the phase. Phases not named, such as CURRENT, render
            // nothing here.
            when (state.phase) {
                // AVAILABLE and ERROR show a download button only when a release is known. After
                // an error the same onDownload callback is offered as a retry label.
                UpdatePhase.AVAILABLE, UpdatePhase.ERROR -> if (release != null) {
                    AppButton(onDownload, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("download_update"), shape = AppShape.field) {
                        Icon(Icons.Rounded.Download, null); Spacer(Modifier.width(8.dp))
                        Text(if (state.phase == UpdatePhase.ERROR) "Unduh ulang pembaruan" else "Unduh dan perbarui")
                    }
                }

                UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING -> {
                    // The fraction downloaded is computed in doubles to avoid integer division,
                    // then clamped to 0..1. For example, 3,145,728 of 10,485,760 bytes gives 0.3.
                    // With no release the bar stays at 0.
                    val progress = release?.let {
                        (state.downloadedBytes.toDouble() / it.sizeBytes).toFloat().coerceIn(0f, 1f)
                    } ?: 0f
                    // The lambda overload is the determinate indicator; it reads progress whenever
                    // it draws.
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().testTag("update_download_progress"))
                    // During VERIFYING the bar keeps the last progress but the label changes. The
                    // percentage is truncated, so 0.999 shows as 99%.
                    Text(
                        if (state.phase == UpdatePhase.VERIFYING) "Memeriksa APK…"
                        else "Mengunduh ${(progress * 100).toInt()}% · ${updateMegabytes(state.downloadedBytes)} MB",
                        Modifier.testTag("update_download_label"), style = MaterialTheme.typography.bodyMedium
                    )
                    Text("Unduhan tetap berjalan saat aplikasi ditutup.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                // The install button appears only in READY and simply calls onInstall.
                UpdatePhase.READY -> AppButton(onInstall, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("install_update"), shape = AppShape.field) {
                    Icon(Icons.Rounded.SystemUpdate, null); Spacer(Modifier.width(8.dp)); Text("Pasang sekarang")
                }

                UpdatePhase.INSTALLING -> {
                    // The install bar is indeterminate because this state carries no install
                    // progress value.
                    LinearProgressIndicator(Modifier.fillMaxWidth().testTag("update_install_progress"))
                    Text("Memasang pembaruan…", style = MaterialTheme.typography.bodyMedium)
                    Text("Aplikasi dapat tertutup sebentar. Catatan tetap tersimpan.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                // Checking likewise shows an indeterminate bar, since there is no measurable
                // progress.
                UpdatePhase.CHECKING -> { LinearProgressIndicator(Modifier.fillMaxWidth().testTag("update_checking")); Text("Memeriksa versi terbaru…", style = MaterialTheme.typography.bodyMedium) }
                UpdatePhase.UNSUPPORTED -> Text("Pembaruan ini memerlukan versi Android yang lebih baru.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                else -> Unit
            }
            // Any non-blank message is shown in the error colour whatever the phase, below the
            // phase-specific controls.
            if (state.message.isNotBlank()) Text(state.message, Modifier.testTag("update_message"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            Text("Catatan dan pengaturan tetap tersimpan. Android 12 ke atas mendukung pemasangan otomatis; konfirmasi muncul jika diperlukan.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // Checking is disabled while a check, download, verification or install is in
            // progress, and enabled in every other phase, including ERROR and READY.
            OutlinedButton(onCheck, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("check_update"), enabled = state.phase !in listOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING, UpdatePhase.INSTALLING), shape = AppShape.field) {
                Icon(Icons.Rounded.Refresh, null); Spacer(Modifier.width(8.dp)); Text("Periksa sekarang")
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Periksa otomatis", style = MaterialTheme.typography.titleSmall)
                    Text("Saat aplikasi dibuka dan secara berkala saat online.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The switch shows state.automaticChecks and only reports the new value through
                // onAutomaticChecks. It moves only once the caller updates the state.
                Switch(state.automaticChecks, onAutomaticChecks, Modifier.testTag("automatic_updates"))
            }
            // The enable button appears only while notifications are off; otherwise a short
            // confirmation line takes its place.
            if (!state.notificationsEnabled) OutlinedButton(onNotifications, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("enable_update_notifications"), shape = AppShape.field) {
                Icon(Icons.Rounded.Notifications, null); Spacer(Modifier.width(8.dp)); Text("Aktifkan notifikasi")
            } else Text("Notifikasi pembaruan aktif", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            // "Nanti" closes the sheet through the same onDismiss passed to the sheet container.
            TextButton(onDismiss, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Nanti") }
        }
    }
}

/**
 * Divides by 1024 squared and formats to one decimal place with the Indonesian locale, so the
 * decimal separator is a comma. For example, 1,572,864 bytes becomes "1,5".
 */
private fun updateMegabytes(bytes: Long): String =
    String.format(Locale.forLanguageTag("id-ID"), "%.1f", bytes / (1024.0 * 1024.0))
