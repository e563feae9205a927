/*
 * Holds reusable composable content as single, shared instances: sized icons with spoken
 * descriptions, short row-scoped button labels, and three columns that lay out sample screens from
 * the app's own components. Some columns read other lambdas from this same object: summaryColumn
 * draws surfaceCardContent, and buttonsColumn draws the two save labels. Each
 * composableLambdaInstance call pairs its block with a fixed integer key and false for tracking.
 * The cast then exposes the result as a plain no-argument composable.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth

// Shared composable lambdas, each created once under a fixed group key.
object ComposableSingletonsComponents {
    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud. The sizes are fixed per icon: 22 dp here, 21 dp for settings and 20 dp for every
     * chevron.
     */
    internal val addIcon = composableLambdaInstance(-1944979932, false, @Composable {
        Icon(Icons.Rounded.Add, "Tambah catatan", Modifier.size(22.dp))
    }) as @Composable () -> Unit

    internal val settingsIcon = composableLambdaInstance(1159084719, false, @Composable {
        Icon(Icons.Rounded.Settings, "Pengaturan usaha", Modifier.size(21.dp))
    }) as @Composable () -> Unit

    /**
     * The month and date chevrons draw the same icons at the same size. They differ only in their
     * description, so screen readers can tell a month step from a date step.
     */
    internal val chevronLeftMonthIcon = composableLambdaInstance(865478421, false, @Composable {
        Icon(Icons.Rounded.ChevronLeft, "Bulan sebelumnya", Modifier.size(20.dp))
    }) as @Composable () -> Unit

    internal val chevronRightMonthIcon = composableLambdaInstance(-1416761794, false, @Composable {
        Icon(Icons.Rounded.ChevronRight, "Bulan berikutnya", Modifier.size(20.dp))
    }) as @Composable () -> Unit

    internal val chevronLeftDateIcon = composableLambdaInstance(1173336494, false, @Composable {
        Icon(Icons.Rounded.ChevronLeft, "Tanggal sebelumnya", Modifier.size(20.dp))
    }) as @Composable () -> Unit

    internal val chevronRightDateIcon = composableLambdaInstance(1109680933, false, @Composable {
        Icon(Icons.Rounded.ChevronRight, "Tanggal berikutnya", Modifier.size(20.dp))
    }) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this lambda be passed directly as the content slot of a
     * row-scoped button, as simpanCatatanText is further down.
     */
    internal val pilihText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
        Text("Pilih")
    }

    internal val batalText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
        Text("Batal")
    }

    /**
     * These three calls run only when SurfaceCard invokes the lambda, and they run in this order
     * inside the card's column scope.
     */
    internal val surfaceCardContent: @Composable ColumnScope.() -> Unit = @Composable fun ColumnScope.() {
        SectionTitle("Biaya bulan ini", "Detail") {}
        DetailRow("Pembelian pakan", "Rp 19.900.000")
        StatusBadge("Belum lunas")
    }

    /**
     * The column has 20 dp of padding on every side and 16 dp between children. So the metric sits
     * 20 dp below the top edge and the card 16 dp below the metric. background comes before
     * padding in the chain, so the padded margin is filled with the theme background too.
     */
    internal val summaryColumn = composableLambdaInstance(230101276, false, @Composable {
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp),
            Arrangement.spacedBy(16.dp),
            Alignment.Start,
            {
                Metric("Penjualan", "Rp 53.790.000", "2.790 kg terjual", Modifier.fillMaxWidth())
                SurfaceCard(content = surfaceCardContent)
            }
        )
    }) as @Composable () -> Unit

    /**
     * Arrangement.Top stacks the picker and the empty state with no gap, unlike the spaced
     * columns. Both handlers are empty lambdas, so taps here trigger nothing.
     */
    internal val emptyStateColumn = composableLambdaInstance(-1877262275, false, @Composable {
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                PeriodPicker(YearMonth.of(2026, 8), {})
                EmptyState("Belum ada catatan", "Catatan baru akan tampil di sini.", "Tambah catatan", {})
            }
        )
    }) as @Composable () -> Unit

    internal val simpanCatatanText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
        Text("Simpan catatan")
    }

    internal val simpanCadanganText: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
        Text("Simpan cadangan")
    }

    internal val buttonsColumn = composableLambdaInstance(-1665852330, false, @Composable {
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.Start,
            {
                // heightIn(min = 48.dp) lets each button grow taller than 48 dp but never shrink
                // below it. Both buttons span the width left inside the 20 dp padding.
                AppButton({}, Modifier.fillMaxWidth().heightIn(min = 48.dp), content = simpanCatatanText)
                OutlinedButton(
                    onClick = {},
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    content = simpanCadanganText
                )
                // With spacedBy(8.dp), three badges get two 8 dp gaps, 16 dp in total.
                // Alignment.Top lines up their top edges when their heights differ.
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        StatusBadge("Lunas")
                        StatusBadge("Sebagian")
                        StatusBadge("Perlu ditinjau")
                    }
                )
            }
        )
    }) as @Composable () -> Unit
}
