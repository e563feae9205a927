package com.normeno.finance.ui

import androidx.compose.ui.graphics.Color

/**
 * Pairs a named list of chart values with its drawing colour; a null value is a gap.
 */
data class ChartSeries(
    val name: String,
    val values: List<Double?>,
    val color: Color,
)
