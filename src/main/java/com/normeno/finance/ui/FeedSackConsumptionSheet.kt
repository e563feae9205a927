/*
 * Builds a sheet for entering or editing one day's feed consumption, and a card that shows a saved
 * record. The sheet draws its choices from the FinanceBook: mixes dated on or before the day,
 * newest first, and coops that are active or already set on the record. Taps on chips, dropdown
 * items and the text field update remembered state. On every recomposition, draft turns that state
 * into a FeedDailyConsumption for the cost preview. On save, submit sends the same draft through
 * FeedingCalculator.saveConsumption and passes the returned book to onSave, or puts the error
 * message on the sheet. The card only reads an entry and forwards edit and delete taps.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FeedDailyConsumption
import com.normeno.finance.domain.FeedMix
import com.normeno.finance.domain.FeedingCalculator
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.ui.theme.AppShape
import java.time.LocalDate
import java.util.UUID

@Composable
fun FeedSackConsumptionSheet(
    book: FinanceBook,
    date: LocalDate,
    existing: FeedDailyConsumption?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (FinanceBook) -> Unit
) {
    // sortedWith is stable, so mixes that share a date keep the reversed book order. For example,
    // book order A(Jan 1), B(Jan 3), C(Jan 3) with date Jan 3 gives C, B, A, and the default
    // choice is C.
    val mixes = book.feeding.mixes.asReversed()
        .filter { it.date <= date }
        .sortedWith(compareByDescending<FeedMix> { it.date })
    // Keyed on existing, so the id survives recreation. A new record gets one random id that both
    // the preview and every submit from this open sheet use.
    val consumptionId = rememberSaveable(existing) {
        existing?.id ?: "feed-daily:${UUID.randomUUID()}"
    }
    // "snapshot" selects the mix stored with the existing record.
    var selectedMixId by rememberSaveable(existing, mixes) {
        // A new record starts on the newest eligible mix. The key includes mixes, so a change in
        // the mix list resets the choice.
        mutableStateOf(existing?.let { "snapshot" } ?: mixes.firstOrNull()?.id.orEmpty())
    }
    // If the chosen id is no longer among the eligible mixes, selectedMix is null, draft fails and
    // the total shows a dash.
    val selectedMix = if (selectedMixId != "snapshot") {
        mixes.firstOrNull { it.id == selectedMixId }
    } else {
        existing?.mix
    }
    // Kept as the raw text typed and only parsed inside draft, so partial input such as a lone
    // separator does not crash the screen.
    var sacks by rememberSaveable(existing) {
        mutableStateOf(feedInput(existing?.sacks))
    }
    var servicesExpanded by remember { mutableStateOf(false) }
    // Uses plain remember, so the message is dropped on recreation. Coop taps and sack edits also
    // clear it.
    var error by remember { mutableStateOf<String?>(null) }
    // An inactive coop is listed only when it is this record's own coop, so editing an old record
    // does not lose its coop.
    val coops = book.feeding.coops.filter { it.active || it.code == existing?.coopCode }
    // Coop codes already recorded on this date, including the coop of the record being edited.
    val usedCoops = book.feeding.dailyConsumptions.filter { it.date == date }.mapNotNull { it.coopCode }.toSet()
    var coopCode by rememberSaveable(existing, coops, usedCoops) {
        mutableStateOf(
            if (existing == null) {
                // Prefers the first coop with nothing recorded today. For example, coops A, B, C
                // with A used gives B. When every coop is used, it falls back to the first one.
                // With no coops it stays null and draft rejects it.
                coops.firstOrNull { it.code !in usedCoops }?.code
                    ?: coops.firstOrNull()?.code
            } else {
                // Editing keeps the stored coop even when it is null, which triggers the prompt
                // shown below the chips.
                existing.coopCode
            }
        )
    }
    // Any failure here (bad sack text, no mix, no coop) becomes null, which switches the summary
    // to placeholder text.
    val planned = runCatching {
        draft(consumptionId, date, selectedMix, sacks, coopCode)
    }.getOrNull()

    // Rebuilds the draft instead of reusing planned so the exception message can reach the sheet's
    // error text.
    fun submit() {
        runCatching {
            FeedingCalculator.saveConsumption(book, draft(consumptionId, date, selectedMix, sacks, coopCode))
        }.onSuccess(onSave).onFailure { error = it.message }
    }

    FeedEditorSheet(
        title = if (existing == null) "Input konsumsi" else "Edit konsumsi",
        saving = saving,
        error = error,
        onDismiss = onDismiss,
        onSave = ::submit,
        saveTag = "save_feed_consumption"
    ) {
        Text(dateLabel(date), style = MaterialTheme.typography.titleMedium)
        Text("Kandang", style = MaterialTheme.typography.titleSmall)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            coops.forEach { coop ->
                val selected = coopCode == coop.code
                FilterChip(
                    selected = selected,
                    onClick = {
                        coopCode = coop.code
                        error = null
                    },
                    label = { Text(coop.code + if (coop.active) "" else " · Nonaktif") },
                    modifier = Modifier.testTag("feed_coop_${coop.code}"),
                    enabled = !saving
                )
            }
        }
        when {
            // Only the first matching case shows: the missing-coop notice wins over the other two.
            coops.isEmpty() -> FeedInfo("Aktifkan kandang di Kelola kandang.")
            existing != null && existing.coopCode == null -> FeedInfo("Pilih kandang untuk catatan ini.")
            // A new record on a coop that already has an entry today would be saved as a second
            // entry for that coop and day.
            existing == null && coopCode in usedCoops -> FeedCaption("Menambah konsumsi kandang $coopCode.")
        }
        Text("Acuan harga", style = MaterialTheme.typography.titleSmall)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { servicesExpanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("feed_consumption_source"),
                content = {
                    Text(
                        selectedMix?.let {
                            "${dateLabel(it.date)} · ${rupiah(it.pricePerSack)}/sak"
                        } ?: "Belum ada campuran"
                    )
                }
            )
            DropdownMenu(
                expanded = servicesExpanded,
                onDismissRequest = { servicesExpanded = false }
            ) {
                // Lets an existing record keep the price stored with it.
                existing?.let {
                    // Shown only when editing. Choosing it switches the selection to the mix
                    // stored on the record rather than one from the book.
                    DropdownMenuItem(
                        text = {
                            Text("Harga tersimpan · ${rupiah(it.pricePerSack)}/sak")
                        },
                        onClick = {
                            selectedMixId = "snapshot"
                            servicesExpanded = false
                        }
                    )
                }
                // Items follow the sorted order above, so the newest mix is at the top.
                mixes.forEach { mix ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                "${dateLabel(mix.date)} · ${number(mix.weightKg, 4)} kg · " +
                                    rupiah(mix.pricePerSack) + "/sak"
                            )
                        },
                        onClick = {
                            selectedMixId = mix.id
                            servicesExpanded = false
                        },
                        modifier = Modifier.testTag("feed_source_${mix.id}")
                    )
                }
            }
        }
        // Null both when no mix is dated on or before this day and when the chosen id has
        // vanished.
        if (selectedMix == null) {
            FeedInfo("Catat campuran sebagai acuan harga.")
        }
        InputField(
            label = "Jumlah pakan (sak)",
            tag = "feed_consumption_sacks",
            value = sacks,
            onValue = {
                sacks = it
                error = null
            },
            decimal = true
        )
        // Caption text only: the shown weight comes from the drafted record's weightKg, not from
        // this screen.
        FeedCaption("1 sak = 50 kg")

        Surface(
            shape = AppShape.field,
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Total biaya", style = MaterialTheme.typography.titleSmall)
                // Cost comes from the drafted record, so it reflects the selected mix's price and
                // the parsed sack count.
                Text(
                    text = planned?.let { rupiah(it.cost) } ?: "—",
                    modifier = Modifier.testTag("feed_consumption_total"),
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = planned?.let {
                        // Each value comes from the drafted record, so the breakdown always
                        // matches the total shown above it.
                        number(it.sacks, 4) + " sak × " + rupiah(it.pricePerSack) +
                            " · " + number(it.weightKg, 4) + " kg"
                    } ?: "Isi jumlah pakan",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Displays one saved consumption. Edit and Delete are disabled while a save runs.
 */
@Composable
fun FeedDailyConsumptionCard(
    entry: FeedDailyConsumption,
    saving: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("feed_consumption_${entry.id}"),
        shape = AppShape.field,
        color = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column(
            Modifier
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A record with no coop, possible on older entries, is labelled as having none.
            Text(
                text = entry.coopCode?.let { "Kandang $it" } ?: "Tanpa kandang",
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                number(entry.sacks, 4) + " sak · " + number(entry.weightKg, 4) + " kg",
                style = MaterialTheme.typography.titleSmall
            )
            Text(rupiah(entry.cost), style = MaterialTheme.typography.titleLarge)
            // The date shown is that of the mix the price came from, not the consumption date.
            FeedCaption("${rupiah(entry.pricePerSack)}/sak · ${dateLabel(entry.mix.date)}")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onEdit,
                    modifier = Modifier.testTag("edit_feed_consumption_${entry.id}"),
                    enabled = !saving
                ) { Text("Edit") }
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.testTag("delete_feed_consumption_${entry.id}"),
                    enabled = !saving
                ) {
                    Text("Hapus", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * Checks run in order: sacks first, then mix, then coop. The first failure throws, so a user with
 * several problems sees them one at a time. The requireNotNull messages become the text shown on
 * the sheet.
 */
private fun draft(
    consumptionId: String,
    date: LocalDate,
    mix: FeedMix?,
    sacks: String,
    coopCode: String?
): FeedDailyConsumption {
    // positiveFeedInput parses the text and gets the field name for its error message.
    val sackCount = positiveFeedInput(sacks, "jumlah sak dikonsumsi")
    return FeedDailyConsumption(
        id = consumptionId,
        date = date,
        sacks = sackCount,
        mix = requireNotNull(mix) { "Catat campuran pakan terlebih dahulu sebagai acuan harga." },
        coopCode = requireNotNull(coopCode) { "Pilih kandang aktif terlebih dahulu." }
    )
}
