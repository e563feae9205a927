/*
 * Shows a bottom sheet for one day's flock population and actual egg count, with a live preview of
 * the resulting HDP. DailyHdpSheet reads the day's figures from FarmHdpCalculator.daily and keeps
 * the edited text in saveable state. On each edit it runs a trial FarmHdpCalculator.save, and the
 * book from that trial feeds both the preview and the save action. After onSave, the sheet closes
 * itself once the book passed back in equals the saved result.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.normeno.finance.domain.FarmHdpCalculator
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.ui.theme.AppShape

import java.math.BigDecimal
import java.time.LocalDate

@Composable
fun DailyHdpSheet(
    book: FinanceBook,
    date: LocalDate,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (FinanceBook) -> Unit,
) {
    // Recomputed only when book or date changes, so these figures do not follow the user's edits.
    val current = remember(book, date) { FarmHdpCalculator.daily(book, date) }
    val initialPopulation = current.population?.toString().orEmpty()
    // Existing egg counts are prefilled only when they may be overridden; otherwise the field
    // starts empty.
    val initialEggs = current.actualEggs?.takeIf { current.canOverrideEggs }?.toString().orEmpty()
    // These states have no remember keys, so they keep their first values even if book or date
    // later change.
    var populationText by rememberSaveable { mutableStateOf(initialPopulation) }
    var eggsText by rememberSaveable { mutableStateOf(initialEggs) }
    var correctPopulation by rememberSaveable { mutableStateOf(false) }
    // Starts expanded when there is no egg figure at all or an override is already stored.
    var showActual by rememberSaveable { mutableStateOf(current.eggs == null || initialEggs.isNotEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<FinanceBook?>(null) }
    // Closes the sheet once the caller hands back the book that onSave received, which relies on
    // FinanceBook equality.
    LaunchedEffect(book, pending) { if (pending == book) onDismiss() }
    // Zero or negative populations become null, so save refuses them.
    val populationValue = wholeCount(populationText)?.takeIf { it > 0 }
    val eggsValue = wholeCount(eggsText)
    // Compared with the starting text, so typing the original value back counts as unchanged.
    val changed = populationText != initialPopulation || eggsText != initialEggs
    // Trial save of the edited values, used both for the preview and for the actual save.
    val saveRequest = remember(book, date, populationValue, eggsValue, eggsText.isBlank(), changed) {
        // Yields null for no change or bad input; otherwise a Result, so an exception from save is
        // kept instead of thrown. The isBlank key is needed because a null eggsValue can mean
        // either blank or invalid.
        if (!changed || populationValue == null || (eggsText.isNotBlank() && eggsValue == null)) {
            null
        } else {
            runCatching { FarmHdpCalculator.save(book, date, populationValue, eggsValue) }
        }
    }
    val preview = remember(saveRequest, current, date) {
        // Falls back to the unedited figures whenever there is no successful trial save.
        saveRequest?.getOrNull()?.let { FarmHdpCalculator.daily(it, date) } ?: current
    }

    // Validation runs before the unchanged check, so for example population "0" shows the error
    // even if nothing else changed.
    fun save() {
        when {
            populationValue == null -> error = "Isi populasi dengan jumlah ekor yang lebih dari nol."
            eggsText.isNotBlank() && eggsValue == null -> error = "Isi jumlah telur dengan angka bulat, minimal 0."
            !changed -> onDismiss()
            saveRequest != null -> saveRequest
                .onSuccess { next ->
                    if (next == book) onDismiss() else {
                        pending = next
                        onSave(next)
                    }
                }
                .onFailure { error = it.message }
        }
    }

    FeedEditorSheet(
        title = "HDP harian",
        saving = saving,
        error = error,
        onDismiss = onDismiss,
        onSave = ::save,
        saveTag = "save_daily_hdp",
        closeDescription = "Tutup formulir HDP",
    ) {
        Text(dateLabel(date), style = MaterialTheme.typography.titleMedium)
        preview.eggs?.let { eggs ->
            Surface(shape = AppShape.field, color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        if (preview.eggsEstimated) "Perkiraan ${number(eggs.toBigDecimal())} butir" else "${number(eggs.toBigDecimal())} butir",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.testTag("daily_hdp_egg_count"),
                    )
                    preview.hdpPercent?.let {
                        Text(
                            "HDP ${farmHdpLabel(it, preview.eggsEstimated)}",
                            modifier = Modifier.testTag("daily_hdp_preview"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (preview.eggsEstimated) FeedCaption("Dari perolehan telur dengan taksiran 60 g per butir.")
                }
            }
        }
        // Population is editable only when overriding is allowed and either no population is known
        // or the user asked to correct it.
        if (current.canOverridePopulation && (current.population == null || correctPopulation)) {
            InputField("Populasi ayam (ekor)", "hdp_population", populationText, { populationText = it; error = null }, true)
        } else {
            Column {
                // The label and date of an earlier population appear only while the user has not
                // edited the text.
                val lastPopulationDate = current.populationDate?.takeIf { it != date && populationText == initialPopulation }
                DetailRow(
                    if (lastPopulationDate == null) "Populasi" else "Populasi terakhir",
                    "${number(populationValue?.toBigDecimal())} ekor",
                )
                if (lastPopulationDate != null) {
                    FeedCaption(dateLabel(lastPopulationDate))
                }
                if (current.canOverridePopulation) {
                    TextButton(
                        onClick = { correctPopulation = true },
                        enabled = !saving,
                        modifier = Modifier.testTag("edit_daily_hdp_population"),
                    ) { Text("Koreksi populasi") }
                }
            }
        }
        if (current.canOverrideEggs) {
            Column {
                // The actual-egg field stays hidden behind a button until the user requests it.
                if (!showActual) {
                    TextButton(
                        onClick = { showActual = true },
                        enabled = !saving,
                        modifier = Modifier.testTag("edit_daily_hdp_actual"),
                    ) {
                        Text("Gunakan telur aktual")
                    }
                } else {
                    InputField("Produksi telur aktual (butir)", "hdp_eggs", eggsText, { eggsText = it; error = null }, true)
                    FeedCaption("Kosongkan untuk memakai perolehan telur.", Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}

/**
 * A non-null estimated value gets a leading approximation sign; a null value is passed straight to
 * percent.
 */
fun farmHdpLabel(value: BigDecimal?, estimated: Boolean): String = when {
    value != null && estimated -> "≈${percent(value)}"
    else -> percent(value)
}

/**
 * Accepts only non-negative whole numbers: "3.0" gives 3, while "2.5" and "-1" give null.
 */
private fun wholeCount(text: String): Int? = parseNumber(text)
    ?.stripTrailingZeros()
    ?.toPlainString()
    ?.toIntOrNull()
    ?.takeIf { it >= 0 }
