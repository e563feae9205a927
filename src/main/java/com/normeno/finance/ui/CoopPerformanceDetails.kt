/*
 * Renders farm-wide and per-coop performance cards (HDP, HPP, FCR with a status dot) and a sheet
 * for entering one coop's population. CoopPerformanceTotals and CoopPerformanceDetails both pass
 * their metrics to PerformanceValues, which lays out one PerformanceMetric cell per metric and
 * switches between a column and a row depending on the width available. The totals card keeps a
 * saveable flag that opens a dialog listing the calculation rules. CoopPopulationSheet parses the
 * typed count and saves it through CoopPerformanceCalculator.savePopulation. It closes only once
 * the row it is given reports the saved value.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.normeno.finance.domain.CoopPerformanceCalculator
import com.normeno.finance.domain.CoopPerformanceMetrics
import com.normeno.finance.domain.CoopPerformanceRow
import com.normeno.finance.domain.CoopPerformanceStatus
import com.normeno.finance.domain.CoopPerformanceSummary
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.ui.theme.AppShape

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Panel and outline colours shared by the totals card and each coop card; PerformanceInk is also
 * used for metric labels and the INCOMPLETE status.
 */
private val PerformancePanel = Color(0xFFF1F6FD)
private val PerformanceOutline = Color(0xFFD9E6F6)
internal val PerformanceInk = Color(0xFF225FA8)

@Composable
fun CoopPerformanceTotals(
    summary: CoopPerformanceSummary,
    saving: Boolean,
    onAddPopulation: (() -> Unit)?,
    onOpenFeed: () -> Unit
) {
    // rememberSaveable keeps the rules dialog open across configuration changes.
    var showCalculation by rememberSaveable { mutableStateOf(false) }
    val coops = summary.rows.size
    // The order HDP, HPP, FCR must match the labels in PerformanceValues, because notes are looked
    // up there by the same index.
    val feedCoopCounts = listOf(
        summary.hdpCoopCount,
        summary.hppCoopCount,
        summary.fcrCoopCount
    )
    // When total HDP comes from farm data, the HDP coverage count is left out, so only the HPP and
    // FCR counts decide whether coverage is shared.
    val visibleFeedCounts = if (summary.totalHdpFromFarm) feedCoopCounts.drop(1) else feedCoopCounts
    // This is non-null only when every visible count is equal. For example, 3,3,3 gives 3, while
    // 3,2,3 gives null. The list always has two or three entries, so it is never empty.
    val sharedFeedCoops = visibleFeedCounts.distinct().singleOrNull()
    // Per-metric coverage notes; shown only when the metrics do not share one coverage count.
    val notes = feedCoopCounts.mapIndexed { index, covered ->
        when {
            // Farm-sourced HDP always gets this note, whatever the coverage is.
            index == 0 && summary.totalHdpFromFarm -> "Data gabungan"
            // With 4 coops and counts 4,3,4, the shared count is null, so the notes become [null,
            // "3 / 4 kandang", null]. A metric that covers every coop gets no note.
            sharedFeedCoops == null && covered < coops -> "$covered / $coops kandang"
            else -> null
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("coop_performance_total"),
        shape = AppShape.field,
        color = PerformancePanel,
        border = BorderStroke(1.dp, PerformanceOutline)
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "Semua kandang",
                        style = MaterialTheme.typography.titleMedium
                    )
                    PerformanceStatus(summary.totalStatus, "total")
                }
                AppIconButton(
                    {
                        showCalculation = true
                    },
                    Modifier.testTag("coop_performance_rules"),
                    content = {
                        Icon(
                            Icons.Outlined.Info,
                            contentDescription = "Aturan hitung kinerja"
                        )
                    }
                )
            }
            PerformanceValues(
                summary.total,
                summary.totalHdpEstimated,
                "total",
                notes
            )
            // A shared count gets a single caption instead of per-metric notes, but only when it
            // is below the coop count. For example, 3 of 4 shows "3 / 4 kandang", while 4 of 4
            // shows nothing.
            val feedCoverageCount = sharedFeedCoops?.takeIf { it < coops }
            if (feedCoverageCount != null) {
                val prefix = if (summary.totalHdpFromFarm) "HPP & FCR · " else ""
                FeedCaption("$prefix$feedCoverageCount / $coops kandang")
            }
            // Feed not assigned to any coop is left out of HPP and FCR. The caption warns about
            // it, and the button opens the feed view unless a save is running.
            if (summary.hasUnassignedFeed) {
                FeedCaption(
                    "Pakan tanpa kandang belum masuk HPP dan FCR."
                )
                TextButton(
                    onClick = onOpenFeed,
                    enabled = !saving
                ) {
                    Text("Lihat pakan")
                }
            }
            // A null callback hides the farm-population button entirely.
            if (onAddPopulation != null) {
                TextButton(
                    onClick = onAddPopulation,
                    modifier = Modifier.testTag(
                        "coop_performance_farm_population"
                    ),
                    enabled = !saving
                ) {
                    Text("Isi populasi farm")
                }
            }
        }
    }
    // The dialog sits outside the Surface, and dismissing it clears the saveable flag.
    if (showCalculation) {
        PerformanceCalculationDialog {
            showCalculation = false
        }
    }
}

/**
 * Builds a metrics object from one row's fields and passes no notes, so every metric cell shows
 * only its value. Test tags are keyed by coopCode.
 */
@Composable
fun CoopPerformanceDetails(row: CoopPerformanceRow) {
    Column(
        Modifier.fillMaxWidth().background(
            PerformancePanel,
            AppShape.field
        ).padding(12.dp).testTag(
            "coop_performance_row_${row.coopCode}"
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Kinerja",
                style = MaterialTheme.typography.titleSmall
            )
            PerformanceStatus(row.status, row.coopCode)
        }
        PerformanceValues(
            CoopPerformanceMetrics(
                hdpPercent = row.hdpPercent,
                hppPerKg = row.hppPerKg,
                fcr = row.fcr
            ),
            row.eggsEstimated,
            row.coopCode
        )
    }
}

/**
 * Turns the three metrics into display strings and lays them out. The code string only feeds the
 * test tags. Notes are optional and are matched to metrics by index.
 */
@Composable
private fun PerformanceValues(
    metrics: CoopPerformanceMetrics,
    estimatedEggs: Boolean,
    code: String,
    notes: List<String?> = emptyList()
) {
    val labels = listOf("HDP", "HPP", "FCR")
    // A missing HPP shows a dash. HDP and FCR format their own null cases through their helpers.
    val values = listOf(
        farmHdpLabel(metrics.hdpPercent, estimatedEggs),
        metrics.hppPerKg?.let { "${rupiah(it)}/kg" } ?: "—",
        fcrLabel(metrics.fcr)
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The compact threshold grows with font scale. At fontScale 1.5 the cells stack vertically
        // below 372dp of width instead of 248dp.
        val compact = maxWidth < 248.dp * LocalDensity.current.fontScale
        if (compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // getOrNull lets a shorter or empty notes list leave the remaining cells without a
                // caption.
                labels.forEachIndexed { index, label ->
                    PerformanceMetric(
                        label,
                        values[index],
                        notes.getOrNull(index),
                        code,
                        Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weights are 1, 1.6 and 1, so after spacing the HPP cell gets about 44% of the
                // row width for its longer currency text.
                labels.forEachIndexed { index, label ->
                    PerformanceMetric(
                        label,
                        values[index],
                        notes.getOrNull(index),
                        code,
                        Modifier.weight(
                            if (index == 1) 1.6f else 1f
                        )
                    )
                }
            }
        }
    }
}

/**
 * Shows one label, value and optional caption. The test tag combines the code with the label
 * lowercased under the Indonesian locale, for example coop_performance_total_hpp.
 */
@Composable
private fun PerformanceMetric(
    label: String,
    value: String,
    note: String?,
    code: String,
    modifier: Modifier
) {
    Column(
        modifier.testTag(
            "coop_performance_${code}_${label.lowercase(Indonesian)}"
        ),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = PerformanceInk
        )
        Text(
            value,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        note?.let { FeedCaption(it) }
    }
}

/**
 * Maps each status to a label and a colour. The when has no else branch, so a new enum value must
 * get its own case here before this compiles.
 */
@Composable
private fun PerformanceStatus(
    status: CoopPerformanceStatus,
    code: String
) {
    val (label, color) = when (status) {
        CoopPerformanceStatus.GOOD -> {
            "Bagus" to Color(0xFF358525)
        }

        CoopPerformanceStatus.REVIEW -> {
            "Perlu evaluasi" to Color(0xFFC56100)
        }

        CoopPerformanceStatus.NO_PRODUCTION -> {
            "Belum produksi" to Color(0xFF777685)
        }

        CoopPerformanceStatus.INCOMPLETE -> {
            "Data belum lengkap" to PerformanceInk
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // INCOMPLETE is drawn as a hollow ring, and every other status as a filled 9dp dot.
        Box(
            Modifier.size(9.dp)
                .then(
                    if (status == CoopPerformanceStatus.INCOMPLETE) {
                        Modifier.border(2.dp, color, CircleShape)
                    } else {
                        Modifier.background(color, CircleShape)
                    }
                )
        )
        Text(
            label,
            modifier = Modifier.testTag(
                "coop_performance_${code}_status"
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Both the outside tap and the close button call the same onDismiss, which the caller uses to
 * clear its flag.
 */
@Composable
private fun PerformanceCalculationDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                content = { Text("Tutup") }
            )
        },
        title = {
            Text("Aturan hitung")
        },
        text = {
            Text(
                buildString {
                    appendLine(
                        "Coop Performance membaca data catatan yang sudah tercatat."
                    )
                    appendLine(
                        "HDP dibawa dari Farm Summary; jika estimasi, " +
                            "(HDP) ditampilkan agar bukan ukuran keras."
                    )
                    appendLine(
                        "Pakan dan populasi dibagi ke kandang unik reguler. " +
                            "Transfer, bon, dan kandang tanpa produksi dikecualikan."
                    )
                    appendLine(
                        "HPP = biaya pakan per period / kg telur utuh yang " +
                            "baik di period."
                    )
                    appendLine(
                        "FCR = pakan harian/rentang / kg telur utuh harian atau rentang."
                    )
                    appendLine(
                        "Populasi giliran terakhir sampai posting hari ini; kosong berarti 0."
                    )
                    append(
                        "Kandang tanpa pakan berjalan/populasi aktif belum masuk HPP/FCR; bukan dianggap nol."
                    )
                }
            )
        }
    )
}

/**
 * Formats the ratio to two decimals under the Indonesian locale, and returns a dash for null.
 */
internal fun fcrLabel(value: BigDecimal?): String =
    value?.let { String.format(Indonesian, "%.2f", it) } ?: "—"

/**
 * Edits one coop's population for the given date. Saving produces a new FinanceBook that goes to
 * onSave, but the sheet dismisses itself only when the updated row arrives.
 */
@Composable
fun CoopPopulationSheet(
    book: FinanceBook,
    date: LocalDate,
    row: CoopPerformanceRow,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (FinanceBook) -> Unit
) {
    // Prefilled from the row's current population, or empty when it has none. The text survives
    // configuration changes.
    var populationText by rememberSaveable {
        mutableStateOf(row.population?.toString().orEmpty())
    }
    // The error and the pending saved value use plain remember, so they reset on configuration
    // changes, unlike the text.
    var populationError by remember { mutableStateOf<String?>(null) }
    var savedPopulation by remember {
        mutableStateOf<Int?>(null)
    }
    // Runs again whenever the row's population or the pending value changes. It closes the sheet
    // once the row passed in reports the value just saved, so a save the parent has not yet
    // applied keeps the sheet open.
    LaunchedEffect(row.population, savedPopulation) {
        val saved = savedPopulation
        if (saved != null && saved.toLong() == row.population) onDismiss()
    }
    fun confirm() {
        // "1200" and "1200.0" both become 1200, because stripTrailingZeros followed by
        // toPlainString avoids the "1.2E+3" form. "12.5", values above Int range, zero and
        // negatives all end as null.
        val population = parseNumber(populationText)
            ?.stripTrailingZeros()
            ?.toPlainString()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        if (population != null) {
            // An unchanged value closes the sheet without calling savePopulation.
            if (population.toLong() != row.population) {
                // runCatching turns any exception from savePopulation into an error message
                // instead of letting it propagate. A null message leaves no error shown.
                val result = runCatching {
                    CoopPerformanceCalculator.savePopulation(
                        book,
                        date,
                        row.coopCode,
                        population
                    )
                }
                if (result.isSuccess) {
                    // The pending value is set before onSave so the effect can match it against
                    // the refreshed row.
                    savedPopulation = population
                    onSave(result.getOrThrow())
                }
                result.exceptionOrNull()?.let {
                    populationError = it.message
                }
            } else onDismiss()
        } else {
            // Shown for empty, non-numeric, fractional, zero, negative or out-of-range input.
            populationError = "Isi populasi dengan jumlah ekor yang " +
                "lebih dari nol."
        }
    }
    // The generic editor sheet supplies the title, error display, close and save actions. Save
    // runs confirm.
    FeedEditorSheet(
        title = "Kandang ${row.coopCode}",
        saving = saving,
        error = populationError,
        onDismiss = onDismiss,
        onSave = ::confirm,
        saveTag = "save_coop_performance",
        closeDescription = "Tutup catatan kandang"
    ) {
        Text(
            dateLabel(date),
            style = MaterialTheme.typography.titleMedium
        )
        InputField(
            "Populasi ayam (ekor)",
            "coop_performance_population",
            populationText,
            {
                // Any edit clears the previous error until the next save attempt.
                populationText = it
                populationError = null
            },
            decimal = true
        )
    }
}
