/*
 * Renders two dashboard summary cards, one for feed consumption and one for employee costs, built
 * from a shared header row and a shared two-metric layout. Each card is a bordered Surface whose
 * header row is the only click target and forwards to onClick. Below the header, SummaryMetricPair
 * hands a sizing Modifier to each metric slot lambda. SummaryOperationMetric then draws a label, a
 * bold tagged value and an optional caption. The employee card computes its figures with
 * EmployeeCosts.summary, cached per book and date.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normeno.finance.domain.EmployeeCosts
import com.normeno.finance.domain.FeedingSummary
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.KG_PER_SACK
import com.normeno.finance.ui.theme.AppShape
import java.time.LocalDate

private val EmployeeSummarySurface = Color(0xFFF1F7FD)
private val EmployeeSummaryBorder = Color(0xFFD8E7FC)
/**
 * Public, unlike the two private colours above; in this file it tints the employee header's
 * chevron.
 */
val EmployeeBlue = Color(0xFF1765AC)

@Composable
fun FeedSummaryCard(summary: FeedingSummary, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().testTag("feed_summary"), shape = AppShape.card, color = FeedPeach, border = BorderStroke(1.dp, Color(0xFFFFE6CF))) {
        Column {
            SummaryOperationsHeader(title = "Pakan", subtitle = "Data konsumsi pakan harian semua kandang.", tag = "open_feed", actionLabel = "Buka menu Pakan", onClick = onClick, chevronColor = MaterialTheme.colorScheme.onSurface) { feedIcon() }
            Column(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The sack caption divides totalKg by KG_PER_SACK. The price caption falls back to
                // a fixed text when averagePricePerKg is null.
                SummaryMetricPair(
                    // One sack holds 50 kg of feed.
                    first = { modifier -> SummaryOperationMetric("Pakan terpakai", "${number(summary.totalKg, 4)} kg", "feed_total_kg", modifier, { FeedCaption("${number(summary.totalKg.divide(KG_PER_SACK), 4)} sak", modifier = Modifier.testTag("feed_total_sacks")) })
                    },
                    second = { modifier -> SummaryOperationMetric("Biaya pakan", rupiah(summary.totalCost), "feed_total_cost", modifier, { FeedCaption(summary.averagePricePerKg?.let { "${rupiah(it)}/kg" } ?: "Belum ada konsumsi") }) }
                )
                // Sits under the metric pair, separated by the column's 16dp spacing.
                FeedCoopRecordingStatus(summary)
            }
        }
    }
}

@Composable
fun EmployeeSummaryCard(book: FinanceBook, date: LocalDate, onClick: () -> Unit) {
    // Keyed on book and date, so the summary is recomputed only when either key changes and is
    // reused across other recompositions.
    val summary = remember(book, date) { EmployeeCosts.summary(book, date) }
    Surface(Modifier.fillMaxWidth().testTag("operating_costs"), shape = AppShape.card, color = EmployeeSummarySurface, border = BorderStroke(1.dp, EmployeeSummaryBorder)) {
        Column {
            SummaryOperationsHeader(title = "Beban Karyawan & Operasional", subtitle = "Rekap beban harian kandang.", tag = "employee_summary", actionLabel = "Buka menu Karyawan", onClick = onClick, chevronColor = EmployeeBlue) { employeeIcon() }
            Box(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp), contentAlignment = Alignment.TopStart) {
                // A date after LocalDate.now() switches the label to the estimate wording, checked
                // on every composition. When averageRate is null, let yields null and the caption
                // lambda draws nothing.
                SummaryMetricPair(
                    first = { modifier -> SummaryOperationMetric("Karyawan aktif", "${summary.active.size} orang", "employee_active_count", modifier) },
                    second = { modifier -> SummaryOperationMetric(if (date.isAfter(LocalDate.now())) "Perkiraan beban per hari" else "Beban karyawan per hari", rupiah(summary.total), "employee_daily_total", modifier, { summary.averageRate?.let { FeedCaption("${rupiah(it)}/orang/hari") } }) }
                )
            }
        }
    }
}

@Composable
private fun SummaryOperationsHeader(title: String, subtitle: String, tag: String, actionLabel: String, onClick: () -> Unit, chevronColor: Color, icon: @Composable () -> Unit) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    // onClickLabel and Role.Button describe the action to accessibility services.
    Row(Modifier.fillMaxWidth().testTag(tag).clickable(onClickLabel = actionLabel, role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all leftover width, which keeps the chevron pinned to
        // the end.
        icon(); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge); FeedCaption(subtitle) }
        // contentDescription is null because the row itself already carries the click label.
        Icon(Icons.Rounded.ChevronRight, null, tint = chevronColor)
    }
}

@Composable
private fun SummaryMetricPair(
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The divider colour is onSurface at 16% alpha and is shared by both layouts.
        val divider = MaterialTheme.colorScheme.onSurface.copy(alpha = .16f)
        // Stack the metrics on narrow widths or large font scales.
        val stacked = maxWidth < 280.dp || LocalDensity.current.fontScale >= 1.30f
        // Either condition alone stacks the metrics. At 300dp wide with font scale 1.0 a row is
        // used, but at 300dp with scale 1.3 the metrics stack.
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Stacked slots get fillMaxWidth, since weight is only available inside a Row
                // scope.
                first(Modifier.fillMaxWidth())
                HorizontalDivider(color = divider)
                second(Modifier.fillMaxWidth())
            }
        } else {
            // IntrinsicSize.Min gives the row a finite height equal to its tallest child. The
            // divider's fillMaxHeight can then stretch to match that height.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The weights split the width left after the 1dp divider and two 12dp gaps. For
                // example, 300dp leaves 275dp, giving about 127.9dp to the first metric and
                // 147.1dp to the second.
                first(Modifier.weight(1f)); Box(Modifier.width(1.dp).fillMaxHeight().background(divider)); second(Modifier.weight(1.15f))
            }
        }
    }
}

@Composable
private fun SummaryOperationMetric(label: String, value: String, tag: String, modifier: Modifier, caption: @Composable () -> Unit = {}) {
    // The slot modifier (weight or fillMaxWidth) is applied here, so it sizes the whole metric
    // column.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Only the value text carries the test tag; the label does not.
        Text(value, Modifier.testTag(tag), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // The default empty lambda means metrics without a caption add nothing after the value.
        caption()
    }
}
