/*
 * Shows a full-screen setup step that asks for two update-related grants: installing app updates
 * and update notifications. It keeps no state of its own, so the caller passes both current flags
 * and the callbacks, and must pass new flag values after a grant for the screen to change. Each
 * grant is drawn by AccessCard, which swaps its button for an active badge once its flag is true.
 * The bottom button calls onContinue in both states, but its look and test tag depend on whether
 * both grants are on.
 */
package com.normeno.finance.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.ui.theme.AppShape

@Composable
internal fun UpdateAccessSetup(
    installationsAllowed: Boolean,
    notificationsEnabled: Boolean,
    onInstallPermission: () -> Unit,
    onNotifications: () -> Unit,
    onContinue: () -> Unit,
) {
    // Both flags must be true; with installs allowed but notifications off, ready is false and the
    // secondary text button shows instead of the main one.
    val ready = installationsAllowed && notificationsEnabled
    Surface(Modifier.fillMaxSize().testTag("update_access_setup"), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps content clear of system bars and cutouts, and TopCenter centres
        // the width-capped column on wide screens.
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
            // Modifier order matters: the 600 dp cap comes first, so a 900 dp screen gets a
            // centred 600 dp column, and padding comes after verticalScroll, so the padding
            // scrolls with the content.
            Column(Modifier.widthIn(max = 600.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrandLogo(Modifier.size(48.dp))
                    Text("Kebun Lestari", style = MaterialTheme.typography.titleLarge)
                }
                // This adds to the 20 dp column spacing on both sides, giving 20 + 8 + 20 = 48 dp
                // between the logo row and the icon.
                Spacer(Modifier.height(8.dp))
                IconTile(Icons.Rounded.SystemUpdate, size = 56)
                Text("Siapkan pembaruan", style = MaterialTheme.typography.headlineLarge)
                Text("Aktifkan izin berikut agar versi baru bisa diperbarui langsung dari aplikasi.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                // The tag given here also yields setup_install_access_active on the badge once
                // installations are allowed.
                AccessCard("Pemasangan pembaruan", "Izinkan Catatan Lestari memasang pembaruan aplikasi.", Icons.Rounded.InstallMobile, installationsAllowed, "Izinkan pemasangan", "setup_install_access", onInstallPermission)
                AccessCard("Notifikasi pembaruan", "Dapatkan pemberitahuan saat versi baru tersedia.", Icons.Rounded.NotificationsActive, notificationsEnabled, "Aktifkan notifikasi", "setup_notifications", onNotifications)
                Text("Catatan dan pengaturan tetap tersimpan saat pembaruan. Android dapat meminta konfirmasi pemasangan.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Both branches call onContinue, so the user can always leave. Only the style,
                // minimum height (52 vs 48 dp) and the test tag (setup_continue vs setup_later)
                // show whether setup is complete.
                if (ready) AppButton(onContinue, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("setup_continue"), shape = AppShape.field) { Text("Lanjutkan") }
                else TextButton(onContinue, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("setup_later")) { Text("Nanti saja") }
            }
        }
    }
}

/**
 * Draws one grant as a card with its icon, title and description. The last row shows either a
 * button that calls onAction or a badge tagged tag plus _active.
 */
@Composable
private fun AccessCard(
    title: String,
    description: String,
    icon: ImageVector,
    allowed: Boolean,
    action: String,
    tag: String,
    onAction: () -> Unit,
) {
    Surface(shape = AppShape.card, color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) gives the title the width left after the icon, so a long title wraps
                // instead of pushing past the card edge.
                IconTile(icon, size = 36); Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            }
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Crossfade is keyed on allowed, so the button fades into the badge when the caller
            // flips the flag. Its duration comes from appMotionDuration(180).
            Crossfade(
                targetState = allowed,
                animationSpec = tween(appMotionDuration(180)),
                label = "Izin pembaruan",
            ) { active ->
                if (active) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The icon has no content description because the text beside it already
                    // states the status.
                    Icon(Icons.Rounded.CheckCircle, null, tint = MaterialTheme.colorScheme.secondary); Text("Aktif", Modifier.testTag("${tag}_active"), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleSmall)
                } else OutlinedButton(onAction, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag), shape = AppShape.field) { Text(action) }
            }
        }
    }
}
