package com.normeno.finance.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FeedingCalculator
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceReport
import com.normeno.finance.domain.ReportPeriod
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppRadius
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Line chart of rupiah [series] over [labels], one value per label; a null value is a gap. One
 * point is selected (a tap on the chart or the "Titik sebelumnya/berikutnya" steps) and its
 * [detailLabels] entry is shown with each series' value below the chart.
 */
@Composable
fun FinanceChart(
    labels: List<String>,
    series: List<ChartSeries>,
    modifier: Modifier = Modifier,
    detailLabels: List<String> = labels,
    selectedIndex: Int = labels.lastIndex,
) {
    var selected by remember(labels, selectedIndex) { mutableIntStateOf(selectedIndex.coerceIn(0, maxOf(0, labels.lastIndex))) }
    val values = series.flatMap { it.values }.filterNotNull()
    val top = (values.maxOrNull() ?: 0.0).coerceAtLeast(0.0)
    val bottom = (values.minOrNull() ?: 0.0).coerceAtMost(0.0)
    val range = (top - bottom).takeIf { it > 0.0 } ?: 1.0
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    val guide = MaterialTheme.colorScheme.outlineVariant
    val marker = MaterialTheme.colorScheme.onSurface
    Column(modifier.fillMaxWidth().testTag("finance_chart"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            series.forEach {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Box(Modifier.size(8.dp).background(it.color, CircleShape))
                    Text(it.name, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Canvas(
            Modifier.fillMaxWidth().height(150.dp).pointerInput(labels) {
                detectTapGestures { offset ->
                    if (labels.size > 1) selected = ((offset.x / size.width) * labels.lastIndex).let { Math.round(it) }.coerceIn(0, labels.lastIndex)
                }
            },
        ) {
            val labelHeight = 18.dp.toPx()
            val plotHeight = size.height - labelHeight
            val step = if (labels.size > 1) size.width / labels.lastIndex else 0f
            fun x(i: Int) = if (labels.size > 1) i * step else size.width / 2
            fun y(value: Double) = (plotHeight * (1 - (value - bottom) / range)).toFloat()
            drawLine(guide, Offset(0f, y(0.0)), Offset(size.width, y(0.0)), 1.dp.toPx())
            if (labels.isNotEmpty()) drawLine(marker.copy(alpha = .25f), Offset(x(selected), 0f), Offset(x(selected), plotHeight), 1.dp.toPx())
            series.forEach { line ->
                // Each run of non-null values is its own segment, so a null leaves a gap.
                val path = Path()
                var open = false
                line.values.forEachIndexed { i, value ->
                    if (value == null) open = false
                    else if (open) path.lineTo(x(i), y(value))
                    else { path.moveTo(x(i), y(value)); open = true }
                }
                drawPath(path, line.color, style = Stroke(2.5.dp.toPx()))
                line.values.getOrNull(selected)?.let { drawCircle(line.color, 4.dp.toPx(), Offset(x(selected), y(it))) }
            }
            // Every label when they fit, else about seven spread evenly.
            val every = maxOf(1, (labels.size + 6) / 7)
            labels.forEachIndexed { i, label ->
                if (i % every != 0 && i != labels.lastIndex) return@forEachIndexed
                val text = measurer.measure(label, labelStyle)
                val left = (x(i) - text.size.width / 2f).coerceIn(0f, maxOf(0f, size.width - text.size.width))
                drawText(text, topLeft = Offset(left, size.height - text.size.height))
            }
        }
        if (labels.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIconButton({ selected-- }, Modifier.testTag("chart_previous"), enabled = selected > 0, content = `ComposableSingletons$ChartsKt`.previousIcon)
                Text(
                    detailLabels.getOrElse(selected) { labels[selected] },
                    Modifier.weight(1f).testTag("chart_point"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall,
                )
                AppIconButton({ selected++ }, Modifier.testTag("chart_next"), enabled = selected < labels.lastIndex, content = `ComposableSingletons$ChartsKt`.nextIcon)
            }
            series.forEachIndexed { s, line ->
                DetailRow(
                    line.name,
                    line.values.getOrNull(selected)?.let { rupiah(BigDecimal.valueOf(it)) } ?: "—",
                    Modifier.testTag("chart_value_$s").semantics(mergeDescendants = true) {},
                )
            }
        }
    }
}

/** Penjualan, Kas keluar and Kas masuk of each report point, in the chart colours. */
fun comparisonSeries(points: List<FinanceReport>): List<ChartSeries> = listOf(
    ChartSeries("Penjualan", points.map { it.salesRevenue.toDouble() }, AppColors.chartSales),
    ChartSeries("Kas keluar", points.map { it.cashOut.toDouble() }, AppColors.chartOut),
    ChartSeries("Kas masuk", points.map { it.cashIn.toDouble() }, AppColors.chartIn),
)

/**
 * Feed cost over a week, month or year around [selectedDate], or over every recorded month when
 * [selectedPeriod] is null ("Semua"); days without feed input are gaps.
 */
@Composable
fun FeedReportChart(
    book: FinanceBook,
    selectedDate: LocalDate,
    selectedPeriod: ReportPeriod?,
    onDateChange: (LocalDate) -> Unit,
    onPeriodChange: (ReportPeriod?) -> Unit,
) {
    val report = remember(book, selectedDate, selectedPeriod) { FeedingCalculator.report(book, selectedDate, selectedPeriod) }
    val trend = remember(report, selectedPeriod) { FeedingCalculator.trend(report, selectedPeriod) }
    val monthly = selectedPeriod == null || selectedPeriod == ReportPeriod.YEAR
    val options = ReportPeriod.entries.map { it.label } + "Semua"
    Surface(Modifier.fillMaxWidth().testTag("feed_report_chart"), shape = AppRadius.hero, color = AppColors.chartSurface) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Biaya pakan", style = MaterialTheme.typography.titleMedium)
            AppSegments(
                options,
                selectedPeriod?.label ?: "Semua",
                { label -> onPeriodChange(ReportPeriod.entries.firstOrNull { it.label == label }) },
                { label -> "feed_period_" + (ReportPeriod.entries.firstOrNull { it.label == label }?.name?.lowercase() ?: "all") },
            )
            if (selectedPeriod != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIconButton({ onDateChange(selectedPeriod.shift(selectedDate, -1)) }, Modifier.testTag("feed_report_previous")) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Periode pakan sebelumnya")
                    }
                    Text(
                        reportRangeLabel(selectedDate, selectedPeriod),
                        Modifier.weight(1f).testTag("feed_report_range"),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    AppIconButton({ onDateChange(selectedPeriod.shift(selectedDate, 1)) }, Modifier.testTag("feed_report_next")) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Periode pakan berikutnya")
                    }
                }
            }
            if (trend.isEmpty()) {
                EmptyState("Belum ada pemakaian pakan", "Pemakaian pakan yang dicatat akan tampil di sini.")
            } else {
                val short = DateTimeFormatter.ofPattern(if (selectedPeriod == null) "MMM yy" else "MMM", Indonesian)
                val anchor = if (monthly) selectedDate.withDayOfMonth(1) else selectedDate
                FinanceChart(
                    labels = trend.map { if (monthly) it.date.format(short) else it.date.dayOfMonth.toString() },
                    series = listOf(ChartSeries("Biaya pakan", trend.map { it.totalCost?.toDouble() }, AppColors.chartOut)),
                    detailLabels = trend.map { if (monthly) monthLabel(java.time.YearMonth.from(it.date)) else dateLabel(it.date) },
                    selectedIndex = trend.indexOfFirst { it.date == anchor }.takeIf { it >= 0 } ?: trend.lastIndex,
                )
            }
            DetailRow("Total biaya pakan", rupiah(report.totalCost), Modifier.testTag("feed_report_total").semantics(mergeDescendants = true) {})
            DetailRow("Total pakan", "${number(report.totalKg, 2)} kg")
        }
    }
}

/**
 * The [sales] slot under [salesTitle], then the operating costs under [operatingTitle]: payroll,
 * the rest and their total. [otherExpenses] is the whole operating cost, payroll included (as
 * FinanceReport.operatingCost holds it).
 */
@Composable
fun OperatingCostsCard(
    sales: BigDecimal,
    payroll: BigDecimal,
    otherExpenses: BigDecimal,
    operatingTitle: String = "Beban operasional hari ini",
    salesTitle: String = "Penjualan hari ini",
) {
    SurfaceCard(Modifier.fillMaxWidth().testTag("operating_costs")) {
        DetailRow(salesTitle, rupiah(sales), Modifier.testTag("operating_sales").semantics(mergeDescendants = true) {})
        Text(operatingTitle, style = MaterialTheme.typography.titleSmall)
        DetailRow("Gaji karyawan", rupiah(payroll))
        DetailRow("Biaya lainnya", rupiah(otherExpenses - payroll))
        DetailRow("Total beban operasional", rupiah(otherExpenses), Modifier.testTag("operating_total").semantics(mergeDescendants = true) {})
    }
}
