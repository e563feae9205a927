/*
 * Renders the reports screen as one scrolling list built from a single `FinancialPeriodReport`.
 * The list shows range controls, period totals, a recap link, the sales and cash-flow chart, the
 * cash change, the costs and the unpaid wages, and ends with either a per-point breakdown or a
 * short preview of records. The selected date and period belong to the caller: the controls only
 * report changes through `onDateChange` and `onPeriodChange`, and the page recomputes from the new
 * values. The `detail` flag switches between the summary layout and the breakdown layout. The feed
 * chart is the exception, because it keeps its own saveable date and period.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinancialPeriodReport
import com.normeno.finance.domain.ReportPeriod
import com.normeno.finance.domain.financialPeriodReport
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppRadius
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@Composable
internal fun ReportsPage(
    book: FinanceBook,
    date: LocalDate,
    period: ReportPeriod,
    saving: Boolean,
    onDateChange: (LocalDate) -> Unit,
    onPeriodChange: (ReportPeriod) -> Unit,
    onAdd: () -> Unit,
    onOpenRecords: () -> Unit,
    onEdit: (Editing) -> Unit,
    modifier: Modifier = Modifier,
    detail: Boolean = false,
    onDetail: () -> Unit = {},
    onMonthlyRecap: () -> Unit = {},
) {
    // Keyed on book, date and period, so the report is rebuilt only when one of them changes by
    // equality. Every card below reads from this one instance.
    val report = remember(book, date, period) { financialPeriodReport(book, date, period) }
    // Stored as ISO text and parsed back with `LocalDate.parse` where the feed chart is built.
    // Because the key includes date and period, a new page range resets the feed chart's day to
    // the page date.
    var feedChartSelectedDate by rememberSaveable(date, period) { mutableStateOf(date.toString()) }
    // Holds the enum name, or "ALL" when the feed chart has no period. The key is only the page
    // period, so changing just the date keeps the feed chart's period choice.
    var feedChartPeriod by rememberSaveable(period) { mutableStateOf(period.name) }
    // Hanya penjualan dan pakan di dalam periode laporan.
    val rows = remember(report.start, book, report.end) {
        // The surrounding remember is keyed on the range bounds instead of the date, so picking
        // another day inside the same range reuses the filtered list.
        records(book, false).filter {
            it.kind in listOf(EntryKind.SALE, EntryKind.FEED) &&
                report.contains(it.date)
        }
    }
    // Short axis labels in the same order as `report.pointDates`: an abbreviated month name for a
    // yearly report and the day number otherwise. A point on the 15th of a month in a weekly or
    // monthly view is labelled "15".
    val labels = report.pointDates.map {
        if (period == ReportPeriod.YEAR) it.format(DateTimeFormatter.ofPattern("MMM", Indonesian))
        else it.dayOfMonth.toString()
    }
    // Same length and order as `labels`. They serve as the chart's detail labels and, indexed by
    // point position, as the titles of the breakdown rows.
    val longLabels = report.pointDates.map {
        if (period == ReportPeriod.YEAR) monthLabel(YearMonth.from(it))
        else dateLabel(it)
    }
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            ReportRangeControls(
                date = date,
                period = period,
                onDateChange = onDateChange,
                onPeriodChange = onPeriodChange,
            )
        }
        item { ReportTotals(report) }
        // The whole surface is the click target and calls `onMonthlyRecap`, which does nothing
        // unless the caller supplies it.
        item {
            Surface(
                onClick = onMonthlyRecap,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("open_monthly_recap"),
                shape = AppRadius.card,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                ListItem(
                    leadingContent = { IconTile(Icons.AutoMirrored.Rounded.ViewList, MaterialTheme.colorScheme.primary) },
                    headlineContent = { Text("Lihat rekap bulanan detail") },
                    supportingContent = { Text("Akses ke daftar pemasukan, pengeluaran, dan rincian per kategori.") },
                    trailingContent = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("finance_comparison"),
                shape = AppRadius.hero,
                color = AppColors.chartSurface,
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Penjualan & arus kas",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Hidden in detail mode, so the button only appears in the summary layout.
                        if (!detail) TextButton(onDetail) { Text("Rincian") }
                    }
                    // `report.indexFor(date)` picks which point starts out highlighted, so the
                    // chart opens on the period containing the selected date.
                    FinanceChart(
                        labels = labels,
                        series = comparisonSeries(report.points),
                        detailLabels = longLabels,
                        selectedIndex = report.indexFor(date),
                    )
                }
            }
        }
        // Only the summary layout includes the feed chart. Its fixed key lets the list keep its
        // slot when the items around it change.
        if (!detail) {
            item(key = "feed_report_chart") {
                FeedReportChart(
                    book = book,
                    selectedDate = LocalDate.parse(feedChartSelectedDate),
                    selectedPeriod = feedChartPeriod.takeUnless { it == "ALL" }?.let(ReportPeriod::valueOf),
                    onDateChange = { feedChartSelectedDate = it.toString() },
                    onPeriodChange = { feedChartPeriod = it?.name ?: "ALL" },
                )
            }
        }
        item {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconTile(Icons.Rounded.SwapVert, MaterialTheme.colorScheme.primary, size = 44)
                Column(Modifier.weight(1f)) {
                    Text(
                        "Perubahan kas",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        rupiah(report.cashNet),
                        Modifier.testTag("period_cash_net"),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // Hidden when the font scale is 1.3 or more, the same threshold at which
                // `ReportTotals` stacks its tiles. Kotlin's comparison operators use `compareTo`,
                // so a net of 0.00 counts as zero and shows "Seimbang".
                if (LocalDensity.current.fontScale < 1.3f) StatusBadge(
                    when {
                        report.cashNet > BigDecimal.ZERO -> "Surplus"
                        report.cashNet < BigDecimal.ZERO -> "Defisit"
                        else -> "Seimbang"
                    }
                )
            }
        }

        item {
            // The consumed feed cost is passed in the `sales` slot and takes `salesTitle`, so the
            // card labels that line as the period's feed expense.
            OperatingCostsCard(
                sales = report.consumedFeedCost,
                payroll = report.employeeCost,
                otherExpenses = report.operatingCost,
                operatingTitle = "Beban operasional periode ini",
                salesTitle = "Beban pakan periode ini",
            )
        }

        item {
            // Shown in both layouts, directly from the report's outstanding employee payable.
            DetailRow("Upah belum dibayar saat ini", rupiah(report.employeePayableOutstanding))
        }

        if (detail) {
            item {
                SectionHeader(
                    "Rincian per ${if (period == ReportPeriod.YEAR) "bulan" else "hari"}",
                )
            }
            // Walks the point indices and reads cash in and cash out by the date at the same
            // index. This assumes `pointDates` is at least as long as `points`. A date with no
            // entry in either map shows zero for that side.
            items(report.points.indices.toList()) { i ->
                val cashIn = report.cashInByDate[report.pointDates[i]] ?: BigDecimal.ZERO
                val cashOut = report.cashOutByDate[report.pointDates[i]] ?: BigDecimal.ZERO
                DetailRow(
                    longLabels[i],
                    "${rupiah(cashIn)} masuk · ${rupiah(cashOut)} keluar",
                )
            }
        } else {
            // The count is the full size of the filtered `rows`, even though at most three records
            // are listed below it. "Semua" hands over to `onOpenRecords` for the rest.
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Catatan", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "${rows.size} catatan pada periode ini",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = onOpenRecords, modifier = Modifier.testTag("open_all_records")) {
                        Text("Semua")
                    }
                }
            }
            // With no sale or feed records in range, an empty state offers `onAdd`. Otherwise the
            // first three rows are listed. Their key combines kind with id so a sale and a feed
            // entry sharing an id stay distinct, since a lazy list fails on duplicate keys.
            if (rows.isEmpty()) item {
                EmptyState(
                    "Belum ada catatan",
                    "Catatan usaha pada periode ini akan tampil di sini.",
                    "Tambah catatan",
                    onAdd,
                )
            } else items(
                rows.take(3),
                key = { "${it.kind}:${it.id}" },
            ) { item ->
                RecordRow(
                    item = item,
                    onEdit = onEdit,
                    modifier = Modifier
                        .animateItem()
                        .padding(vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Builds three tiles, sales, cash out and cash in, in that fixed order. Each tile finds its icon
 * by its position in `values`, so reordering the list also changes which icon each tile gets.
 */
@Composable
private fun ReportTotals(report: FinancialPeriodReport) {
    val values = listOf(
        Triple("Penjualan", report.sales, AppColors.stock),
        Triple("Kas keluar", report.cashOut, MaterialTheme.colorScheme.surfaceContainer),
        Triple("Kas masuk", report.cashIn, AppColors.lime),
    )
    @Composable
    fun Tile(index: Int, modifier: Modifier) {
        val (label, amount, color) = values[index]
        Surface(
            modifier = modifier.semantics {
                // The tile's accessibility text carries the full rupiah amount, while the visible
                // number below is the compact form from `compactNumber`.
                contentDescription = "$label ${rupiah(amount)}"
            },
            shape = AppRadius.card,
            color = color,
        ) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    when (index) {
                        0 -> Icons.Rounded.ShoppingBag
                        1 -> Icons.Rounded.NorthEast
                        else -> Icons.Rounded.SouthWest
                    },
                    null,
                    Modifier.size(20.dp),
                    MaterialTheme.colorScheme.onSurface,
                )
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(label, style = MaterialTheme.typography.bodySmall)
                    Text(
                        compactNumber(amount.toDouble()),
                        modifier = Modifier.testTag("period_total_$index"),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "rupiah",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
    // At a font scale of 1.3 or more, the tiles stack at full width. Otherwise they share a row,
    // and `IntrinsicSize.Min` together with `fillMaxHeight` makes every tile as tall as the
    // tallest one.
    if (LocalDensity.current.fontScale >= 1.3f) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(values.size) { index -> Tile(index, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(values.size) { index -> Tile(index, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
}

/**
 * The `when` has no else branch, so `ReportPeriod` has exactly the entries MONTH, YEAR and WEEK. A
 * weekly label runs from `period.start` to `period.end`. The start drops its year when both ends
 * fall in the same year, so only a week that crosses a new year shows the year twice.
 */
internal fun reportRangeLabel(date: LocalDate, period: ReportPeriod): String = when (period) {
    ReportPeriod.MONTH -> monthLabel(YearMonth.from(date))
    ReportPeriod.YEAR -> date.year.toString()
    ReportPeriod.WEEK -> {
        val start = period.start(date)
        val end = period.end(date)
        val startPattern = if (start.year == end.year) "d MMM" else "d MMM yyyy"
        start.format(DateTimeFormatter.ofPattern(startPattern, Indonesian)) +
            " – " + end.format(DateTimeFormatter.ofPattern("d MMM yyyy", Indonesian))
    }
}

/**
 * Provides the period segments, previous and next arrows, a date button that opens a picker
 * dialog, and the date cards. Every change is sent out through the two callbacks, and the only
 * local state is whether the dialog is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportRangeControls(
    date: LocalDate,
    period: ReportPeriod,
    onDateChange: (LocalDate) -> Unit,
    onPeriodChange: (ReportPeriod) -> Unit,
) {
    // Kept with `remember` rather than `rememberSaveable`, so an open dialog is not restored after
    // the activity is recreated.
    var calendar by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Segments work on labels, so each selection is mapped back to its enum with `first`. This
        // needs labels that are unique across entries. Test tags use the lowercased name, so WEEK
        // becomes "period_week".
        AppSegments(
            ReportPeriod.entries.map { it.label },
            period.label,
            { label -> onPeriodChange(ReportPeriod.entries.first { it.label == label }) },
            { label -> "period_" + ReportPeriod.entries.first { it.label == label }.name.lowercase() },
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIconButton({ onDateChange(period.shift(date, -1)) }, Modifier.testTag("report_previous")) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Periode sebelumnya")
            }
            TextButton(
                onClick = { calendar = true },
                modifier = Modifier
                    .weight(1f)
                    .testTag("report_choose_date"),
            ) {
                Icon(Icons.Rounded.CalendarToday, null, Modifier.size(17.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    reportRangeLabel(date, period),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            AppIconButton({ onDateChange(period.shift(date, 1)) }, Modifier.testTag("report_next")) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Periode berikutnya")
            }
        }
        ReportDateCards(date, period, onDateChange)
        Text(
            "Rekap mencakup seluruh ${
                when (period) {
                    ReportPeriod.MONTH -> "bulan"
                    ReportPeriod.YEAR -> "tahun"
                    ReportPeriod.WEEK -> "minggu"
                }
            } terpilih.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (calendar) {
        // Created inside the `if`, so each opening seeds the picker with the current date. The
        // picker counts in epoch milliseconds, and converting at UTC midnight here and back at UTC
        // on confirm returns the same calendar day whatever the device time zone.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { calendar = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let {
                        // When nothing is selected, confirming just closes the dialog without
                        // changing the date.
                        onDateChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    calendar = false
                }) { Text("Pilih") }
            },
            dismissButton = {
                TextButton(onClick = { calendar = false }) { Text("Batal") }
            },
        ) {
            DatePicker(picker)
        }
    }
}
