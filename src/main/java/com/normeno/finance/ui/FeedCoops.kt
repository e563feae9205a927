/*
 * Builds three Compose pieces of the feed screen from domain data. FeedCoopRecordingStatus groups
 * a FeedingSummary's daily consumptions by coop code and shows a table that marks each coop as
 * recorded or missing, followed by a legend. FeedEfficiencyMetrics shows two metric cards side by
 * side through AdaptiveColumns. FeedCoopManagerSheet is a bottom sheet that adds coops and toggles
 * them active or inactive through FeedingCalculator, handing each new FinanceBook to onSave. The
 * sheet clears its input only after the caller passes back a book that contains the new coop, so
 * the caller must feed saved state back in.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FeedingCalculator
import com.normeno.finance.domain.FeedingSummary
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppShape
import java.math.BigDecimal

/**
 * Produces no table or legend when there are no active coops and no consumptions with a coop code;
 * only the activation hint appears then.
 */
@Composable
fun FeedCoopRecordingStatus(summary: FeedingSummary) {
    // Consumptions with a null coopCode are dropped, and groupBy keeps the encounter order within
    // each group. For example, codes A, null, A, B give A with two entries and B with one.
    val byCoop = summary.dailyConsumptions
        .mapNotNull { consumption -> consumption.coopCode?.let { it to consumption } }
        .groupBy({ it.first }, { it.second })
    // Active codes come first in their given order, then codes that have consumptions but are not
    // active, sorted. For example, active [B, A] with consumptions for C and A gives [B, A, C]. A
    // code repeated in activeCoopCodes would get one row per occurrence.
    val rows = summary.activeCoopCodes +
        byCoop.keys.filterNot { it in summary.activeCoopCodes }.sorted()
    Column(
        modifier = Modifier.fillMaxWidth().testTag("feed_coop_recording"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (rows.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("feed_coop_sack_details"),
                shape = AppShape.field,
                color = AppColors.chartSurface,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                ),
            ) {
                // BoxWithConstraints supplies the available width. The same stackedLayout flag
                // drives both the header and every FeedRecordingRow, so they always switch layout
                // together.
                BoxWithConstraints(modifier = Modifier.padding(8.dp)) {
                    // Narrow widths or large font scales switch to a stacked row layout.
                    val stackedLayout = maxWidth < 230.dp || LocalDensity.current.fontScale >= 1.3f
                    Column {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(AppColors.stock, AppShape.field)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (stackedLayout) {
                                Text("Konsumsi pakan per kandang", style = MaterialTheme.typography.labelLarge)
                            } else {
                                // This 20dp spacer matches the 20dp status icon in each row, and
                                // the 0.8/1.2 weights match FeedRecordingRow. This keeps the
                                // header labels over the code and value columns.
                                Spacer(Modifier.width(20.dp))
                                Text("Kandang", Modifier.weight(0.8f), style = MaterialTheme.typography.labelLarge)
                                Text("Konsumsi Pakan", Modifier.weight(1.2f), style = MaterialTheme.typography.labelLarge)
                            }
                        }
                        rows.forEachIndexed { index, coopCode ->
                            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            // A coop with no consumption entries yields null here, and
                            // FeedRecordingRow then renders it as not recorded.
                            val entries = byCoop[coopCode]
                            val value = entries?.let {
                                // Sacks and kilograms are summed separately with BigDecimal, so
                                // there is no floating-point rounding. Entries of 1.5 and 0.25
                                // sacks total 1.75, which is then passed to number with 4.
                                val sacks = it.fold(BigDecimal.ZERO) { total, e -> total + e.sacks }
                                val kg = it.fold(BigDecimal.ZERO) { total, e -> total + e.weightKg }
                                "${number(sacks, 4)} sak (${number(kg, 4)} kg)"
                            }
                            FeedRecordingRow(coopCode, value, stackedLayout)
                        }
                    }
                }
            }
            // The legend explains the two icons and is shown only alongside the table.
            FlowRow(
                modifier = Modifier.fillMaxWidth().testTag("feed_recording_legend"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Info,
                        null,
                        Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FeedCaption("Keterangan")
                }
                // The legend icons get no content description because the caption next to each one
                // carries its meaning.
                listOf(true to "Sudah tercatat", false to "Belum tercatat").forEach { (recorded, label) ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FeedRecordingIcon(recorded = recorded)
                        FeedCaption(label)
                    }
                }
            }
        }
        // This hint is independent of the table. It still shows when rows exist only because of
        // consumptions from inactive coops.
        if (summary.activeCoopCodes.isEmpty()) FeedCaption("Aktifkan di Kelola kandang.")
    }
}

/**
 * A null amount means the coop has no recorded consumption. Both the icon and the text colour
 * follow from that single check.
 */
@Composable
private fun FeedRecordingRow(code: String, amount: String?, stacked: Boolean) {
    // The test tag goes only on the value text, and its prefix tells tests whether the coop was
    // missing or recorded.
    val tag = Modifier.testTag(
        if (amount == null) "feed_coop_missing_$code"
        else "feed_coop_sacks_$code"
    )
    val textColor = if (amount == null) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val textStyle = MaterialTheme.typography.labelLarge
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the legend icons, each row's icon carries a content description, so accessibility
        // services can announce the status per coop.
        FeedRecordingIcon(
            recorded = amount != null,
            description = if (amount == null) "Belum tercatat" else "Sudah tercatat",
        )
        // A coop without data shows an em dash as the placeholder value.
        val label = amount ?: "\u2014"
        // The stacked layout puts the code above the value inside one column that takes the full
        // remaining width.
        if (stacked) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(code, style = textStyle)
                Text(
                    label,
                    modifier = tag,
                    color = textColor,
                    style = textStyle,
                )
            }
        } else {
            // The 0.8/1.2 weights must stay equal to the header's weights, or the columns will not
            // line up.
            Text(
                code,
                modifier = Modifier.weight(0.8f),
                style = textStyle,
            )
            Text(
                label,
                modifier = Modifier.weight(1.2f).then(tag),
                color = textColor,
                style = textStyle,
            )
        }
    }
}

/**
 * Recorded uses a fixed colour, while not recorded uses the theme's error colour. The description
 * is null unless the caller passes one.
 */
@Composable
private fun FeedRecordingIcon(recorded: Boolean, description: String? = null) {
    Icon(
        if (recorded) Icons.Rounded.CheckCircle else Icons.Rounded.RemoveCircle,
        contentDescription = description,
        modifier = Modifier.size(20.dp),
        tint = if (recorded) Color(0xFF42851D) else MaterialTheme.colorScheme.error,
    )
}

/**
 * AdaptiveColumns receives two slot lambdas, and each one applies the modifier it is given to its
 * card. Only the population card is clickable, and it calls onPopulationClick.
 */
@Composable
fun FeedEfficiencyMetrics(summary: FeedingSummary, onPopulationClick: () -> Unit) {
    val metricColor = MaterialTheme.colorScheme.surfaceContainer
    val metricValueStyle = MaterialTheme.typography.titleSmall
    AdaptiveColumns(first = { modifier ->
        Surface(
            modifier = modifier.testTag("feed_population").clickable(
                onClickLabel = "Atur populasi ayam",
                onClick = onPopulationClick,
            ),
            shape = AppShape.field, color = metricColor,
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FeedCaption("Per ekor / hari")
                // A null gramsPerBird shows an em dash instead of a number.
                Text(
                    summary.gramsPerBird?.let { "${number(it, 1)} gram" } ?: "—",
                    modifier = Modifier.testTag("feed_grams_per_bird"),
                    style = metricValueStyle,
                )
                // With a known population, the caption shows the count and offers to change it;
                // otherwise it prompts the user to set it.
                FeedCaption(
                    summary.population?.let {
                        "${number(it.toBigDecimal())} ekor · Ubah"
                    } ?: "Atur populasi",
                )
            }
        }
    }, second = { modifier ->
        Surface(modifier = modifier, shape = AppShape.field, color = metricColor) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FeedCaption("Biaya / kg telur")
                Text(
                    summary.costPerEggKg?.let { "${rupiah(it)}/kg" } ?: "—",
                    modifier = Modifier.testTag("feed_cost_per_egg_kg"),
                    style = metricValueStyle,
                )
                // Only a positive productionKg is shown as an amount; zero or negative values show
                // the no-production caption.
                FeedCaption(
                    if (summary.productionKg.signum() > 0) {
                        "${number(summary.productionKg, 2)} kg produksi"
                    } else {
                        "Belum ada produksi"
                    },
                )
            }
        }
    })
}

/**
 * The sheet never writes to book itself. Every change goes out through onSave as a new
 * FinanceBook, and all controls are disabled while saving is true.
 */
@Composable
fun FeedCoopManagerSheet(
    book: FinanceBook,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (FinanceBook) -> Unit,
) {
    // The input and the pending added code use rememberSaveable, so they survive configuration
    // changes. The error message uses plain remember, so it does not.
    var newCode by rememberSaveable { mutableStateOf("") }
    var addedCoopCode by rememberSaveable { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Clears the input once the newly added coop shows up in the saved book.
    LaunchedEffect(book.feeding.coops) {
        // This effect runs again when the coops list changes. If the pending code now appears in
        // the book, the input and the pending code are cleared. If the save never lands, the typed
        // code stays for another try.
        addedCoopCode?.takeIf { code ->
            book.feeding.coops.any { it.code == code }
        }?.let {
            newCode = ""
            addedCoopCode = null
        }
    }
    // Dismissing by gesture or scrim is ignored while saving, which matches the disabled close
    // button.
    AppBottomSheet(onDismiss = { if (!saving) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .imePadding()
                .navigationBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Kelola kandang", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                AppIconButton(onClick = onDismiss, enabled = !saving) {
                    Icon(Icons.Rounded.Close, contentDescription = null)
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FeedCaption("Kandang nonaktif tetap menyimpan riwayat.")
                // Editing the code clears any earlier error so that a stale message is not shown.
                InputField("Kode kandang baru", "feed_coop_code", newCode, { newCode = it; message = null })
                AppButton(
                    onClick = {
                        runCatching { FeedingCalculator.addCoop(book, newCode) }
                            .onSuccess {
                                // The last coop of the returned book is treated as the one just
                                // added. Its code is what the effect above waits for.
                                addedCoopCode = it.feeding.coops.last().code
                                onSave(it)
                            }
                            .onFailure { message = it.message }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("add_feed_coop"),
                    enabled = !saving,
                ) { Text("Tambah") }
                message?.let { Text(it, modifier = Modifier.testTag("feed_coop_error"), color = MaterialTheme.colorScheme.error) }
                // Every coop is listed, active or not, so inactive coops can be turned back on.
                book.feeding.coops.forEach { coop ->
                    Surface(shape = AppShape.field, color = MaterialTheme.colorScheme.surfaceContainer) {
                        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Kandang ${coop.code}", style = MaterialTheme.typography.titleSmall)
                            FeedCaption(if (coop.active) "Aktif" else "Nonaktif")
                            // The negated active flag goes to setCoopActive, and the returned book
                            // is saved directly, with no confirmation step.
                            TextButton(
                                onClick = { onSave(FeedingCalculator.setCoopActive(book, coop.code, !coop.active)) },
                                modifier = Modifier.testTag("toggle_feed_coop_${coop.code}"),
                                enabled = !saving,
                            ) { Text(if (coop.active) "Nonaktifkan" else "Aktifkan") }
                        }
                    }
                }
            }
        }
    }
}
