package com.normeno.finance.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The fixed brand palette: blue primary, green secondary for granted or paid states, and the ink
 * and muted text colours the recap image uses. Light only; the activity keeps light system bars.
 */
private val BrandColors = lightColorScheme(
    primary = Color(0xFF225FA8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7E3FA),
    onPrimaryContainer = Color(0xFF0B2E57),
    secondary = Color(0xFF19754D),
    onSecondary = Color.White,
    background = Color(0xFFFBFAFD),
    surface = Color(0xFFFBFAFD),
    surfaceVariant = Color(0xFFE7E4EE),
    surfaceContainer = Color(0xFFF1EFF5),
    onBackground = Color(0xFF252135),
    onSurface = Color(0xFF252135),
    onSurfaceVariant = Color(0xFF706A7D),
    outlineVariant = Color(0xFFD6D2DE),
    error = Color(0xFFB3261E),
)

/**
 * Dynamic colour follows the wallpaper on Android 12 (API 31) and newer. Below that, or when
 * dynamicColor is false, the fixed brand palette is used whatever darkTheme says.
 */
@Composable
fun NormenoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        BrandColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/** Fixed tones that keep their meaning under any colour scheme. */
object AppColors {
    val chartSurface = Color(0xFFF3F6FB)
    val chartSales = Color(0xFF225FA8)
    val chartOut = Color(0xFF9B304D)
    val chartIn = Color(0xFF19754D)
    val connected = Color(0xFF19754D)
    val connectedContainer = Color(0xFFE2F3E9)
    val pending = Color(0xFFFBE6EC)
    val pendingContent = Color(0xFF9B304D)
    val stock = Color(0xFFE1ECFA)
    val stockContent = Color(0xFF1765AC)
    val lime = Color(0xFFEDF5D2)
}

/** card: large cards, sheets and dialogs; field: buttons, fields, pills and small tiles. */
object AppShape {
    val card: Shape = RoundedCornerShape(20.dp)
    val field: Shape = RoundedCornerShape(12.dp)
}

/** Card shapes by prominence; hero is the largest, for the one headline card of a page. */
object AppRadius {
    val card: Shape = AppShape.card
    val hero: Shape = RoundedCornerShape(28.dp)
}
