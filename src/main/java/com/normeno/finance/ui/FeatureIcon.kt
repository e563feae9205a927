/*
 * Converts between Material icon vectors and FeatureArt values, draws those values as icon tiles,
 * and shows a collapsible list of icon credits. featureArtFor turns a vector into an art value, or
 * null for vectors it does not know. FeatureIcon turns an art value back into a vector and passes
 * it to IconTile with the theme's onSurfaceVariant color. IconCredits reuses FeatureIcon at size
 * 30 for every FeatureArt entry, so a new entry gets a credits row with no change here.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.EggAlt
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * Payments and HourglassTop both map to INVOICE, and any other vector gives null. That includes
 * the auto-mirrored ReceiptLong that FeatureIcon draws for INVOICE, so a round trip through both
 * functions does not always return the same vector.
 */
fun featureArtFor(icon: ImageVector): FeatureArt? = when (icon) {
    Icons.Rounded.AccountBalanceWallet -> FeatureArt.WALLET
    Icons.Rounded.EggAlt -> FeatureArt.EGGS
    Icons.Rounded.Storefront -> FeatureArt.STORE
    Icons.Rounded.Grass -> FeatureArt.FEED
    Icons.Rounded.Payments, Icons.Rounded.HourglassTop -> FeatureArt.INVOICE
    else -> null
}

@Composable
fun FeatureIcon(art: FeatureArt, size: Int = 44, motionKey: Any? = art) {
    // The when has no else branch, so a new FeatureArt entry stops this from compiling until it is
    // given a vector.
    val vector = when (art) {
        FeatureArt.WALLET -> Icons.Rounded.AccountBalanceWallet
        FeatureArt.EGGS -> Icons.Rounded.EggAlt
        FeatureArt.FEED -> Icons.Rounded.Grass
        FeatureArt.STORE -> Icons.Rounded.Storefront
        FeatureArt.INVOICE -> Icons.AutoMirrored.Rounded.ReceiptLong
    }
    IconTile(vector, MaterialTheme.colorScheme.onSurfaceVariant, size)
}

@Composable
fun IconCredits() {
    val uriHandler = LocalUriHandler.current
    // Starts collapsed and is kept only by remember, so it goes back to collapsed if the card
    // leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    SurfaceCard {
        // The header toggles the list. A minimum height of 48dp keeps it a full touch target, and
        // zero content padding lines the text up with the card edge.
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("Kredit ikon Flaticon", modifier = Modifier.weight(1f))
            Icon(
                if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = null
            )
        }
        // Rows exist only while the list is expanded, in enum declaration order. Each row opens
        // art.source through the platform URI handler.
        if (expanded) FeatureArt.entries.forEach { art ->
            TextButton(
                onClick = { uriHandler.openUri(art.source) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                FeatureIcon(art, size = 30)
                Spacer(Modifier.width(10.dp))
                // The weight(1f) on the text pushes the trailing open-in-new icon to the right
                // edge.
                Text(
                    "${art.label} — ${art.author}",
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    Icons.AutoMirrored.Rounded.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
