/*
 * Bundles one metric's label, value text, tag, icon painter and two colours for display.
 */
package com.normeno.finance.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

internal data class CoopMetric(
    val label: String,
    val value: String,
    val tag: String,
    val icon: Painter,
    val color: Color,
    val iconColor: Color,
)
