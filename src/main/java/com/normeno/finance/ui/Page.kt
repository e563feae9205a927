/*
 * Lists the app's pages in a fixed order. Each page pairs a user-facing label with a lowercase tag
 * and a rounded Material icon. Because this is an enum, the order of the entries sets each page's
 * ordinal and the order returned by entries.
 */
package com.normeno.finance.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.EggAlt
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.SpaceDashboard
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every tag is the lowercase form of its constant's name, for example MONTHLY_RECAP becomes
 * monthly_recap. SUMMARY comes first, with ordinal 0.
 */
enum class Page(val label: String, val tag: String, val icon: ImageVector) {
    SUMMARY("Ringkasan", "summary", Icons.Rounded.SpaceDashboard),
    DAILY("Harian", "daily", Icons.Rounded.EggAlt),
    FEED("Pakan", "feed", Icons.Rounded.Grass),
    EMPLOYEES("Karyawan", "employees", Icons.Rounded.Groups),
    RETAIL("Eceran", "retail", Icons.Rounded.Storefront),
    GENERAL("Penjualan umum", "general", Icons.Rounded.PointOfSale),
    PAYMENTS("Tagihan", "payments", Icons.Rounded.Payments),
    OVERVIEW("Laporan", "overview", Icons.Rounded.Insights),
    MONTHLY_RECAP("Rekap bulanan", "monthly_recap", Icons.Rounded.Assessment),
    ANALYSIS("Analisis", "analysis", Icons.Rounded.BarChart),
}
