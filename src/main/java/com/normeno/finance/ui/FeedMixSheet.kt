/*
 * A Compose form for recording or editing a feed mix from a batch count, per-kg prices for corn,
 * concentrate and bran, and a per-batch premix cost. Each input is text state seeded from the mix
 * being edited, then the book's stored ingredient prices, then the latest earlier mix, then a
 * fixed default. On every recomposition the text is parsed into a FeedMix preview that drives the
 * weight and cost summary; if any value fails, the preview is null and placeholders show. Saving
 * rebuilds the mix, passes it through FeedingCalculator.saveMix and hands the returned book to
 * onSave, or shows the failure message.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FeedMix
import com.normeno.finance.domain.FeedingCalculator
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

@Composable
fun FeedMixSheet(
    book: FinanceBook,
    date: LocalDate,
    existing: FeedMix?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (FinanceBook) -> Unit,
) {
    // Latest mix on or before this date; supplies fallback prices.
    val last = remember {
        // Reversing before maxByOrNull means that among mixes sharing the newest date, the one
        // stored later in the list wins, since maxByOrNull keeps the first maximum it meets. With
        // no remember keys, this is computed once per entry into composition, so later changes to
        // book or date are not picked up.
        book.feeding.mixes.asReversed().filter { it.date <= date }.maxByOrNull { it.date }
    }
    // An edited mix keeps its own id; a new one gets a random id that rememberSaveable holds
    // across recreation, so every save from this sheet uses the same id.
    val id = rememberSaveable { existing?.id ?: "feed-mix:${UUID.randomUUID()}" }
    // Fields hold text rather than numbers, so partial or invalid typing survives until it is
    // parsed; a new mix starts at one batch.
    val batches = rememberSaveable {
        mutableStateOf(feedInput(existing?.batches ?: BigDecimal.ONE))
    }
    // Fallback order, for example: editing keeps the saved corn price; a new mix takes the book's
    // corn price; if the book has none, the latest earlier mix's price; otherwise the fixed
    // default.
    val corn = rememberSaveable {
        mutableStateOf(
            feedInput(
                existing?.cornPrice
                    ?: book.feeding.prices[FeedIngredient.CORN]
                    ?: last?.cornPrice
                    ?: BigDecimal("8100"),
            ),
        )
    }
    val concentrate = rememberSaveable {
        mutableStateOf(
            feedInput(
                existing?.concentratePrice
                    ?: book.feeding.prices[FeedIngredient.CONCENTRATE]
                    ?: last?.concentratePrice
                    ?: BigDecimal("8800"),
            ),
        )
    }
    val bran = rememberSaveable {
        mutableStateOf(
            feedInput(
                existing?.branPrice
                    ?: book.feeding.prices[FeedIngredient.BRAN]
                    ?: last?.branPrice
                    ?: BigDecimal("6300"),
            ),
        )
    }
    // Unlike the three ingredients, premix is not looked up in the book's prices, so it falls
    // straight from the edited mix to the latest earlier mix.
    val premix = rememberSaveable {
        mutableStateOf(
            feedInput(existing?.premixCostPerBatch ?: last?.premixCostPerBatch ?: BigDecimal("30000")),
        )
    }
    var showPrices by rememberSaveable { mutableStateOf(true) }
    // Held with plain remember, so a shown error is dropped on recreation; every field edit and
    // quick chip also clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Any exception from parsing or building the mix is swallowed here and only turns the preview
    // into null; the message is surfaced by the save path instead.
    val preview = runCatching {
        FeedMix(
            id,
            date,
            positiveFeedInput(batches.value, "jumlah campuran"),
            positiveFeedInput(corn.value, "harga jagung"),
            positiveFeedInput(concentrate.value, "harga konsentrat"),
            positiveFeedInput(bran.value, "harga katul"),
            positiveFeedInput(premix.value, "biaya premix per campuran"),
        )
    }.getOrNull()

    FeedEditorSheet(
        title = if (existing == null) "Catat Campuran Pakan" else "Edit Campuran Pakan",
        saving = saving,
        error = error,
        onDismiss = onDismiss,
        onSave = {
            runCatching {
                // The mix is rebuilt rather than reusing the preview, so the exception from the
                // first invalid field, or from saveMix, reaches error with its message.
                FeedingCalculator.saveMix(
                    book,
                    FeedMix(
                        id,
                        date,
                        positiveFeedInput(batches.value, "jumlah campuran"),
                        positiveFeedInput(corn.value, "harga jagung"),
                        positiveFeedInput(concentrate.value, "harga konsentrat"),
                        positiveFeedInput(bran.value, "harga katul"),
                        positiveFeedInput(premix.value, "biaya premix per campuran"),
                    ),
                )
            }.onSuccess(onSave).onFailure { error = it.message }
        },
        saveTag = "save_feed_mix",
    ) {
        Text(dateLabel(date), style = MaterialTheme.typography.titleMedium)
        FeedInfo("Resep: 70 kg jagung, 50 kg konsentrat, 30 kg katul.")
        InputField("Jumlah campuran hari ini (kali)", "feed_mix_batches", batches.value, {
            batches.value = it
            error = null
        }, true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Chips compare numerically with compareTo, so typing "2.0" still selects the "2 kali"
            // chip; unparsable text selects none.
            listOf("1", "2", "3").forEach { value ->
                FilterChip(
                    selected = parseNumber(batches.value)?.compareTo(BigDecimal(value)) == 0,
                    onClick = {
                        batches.value = value
                        error = null
                    },
                    label = { Text("$value kali") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("feed_mix_quick_$value"),
                )
            }
        }
        Text(
            "Campuran dicatat terpisah dari konsumsi.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The summary reads weight, sack count, total cost and unit costs straight from
                // the preview, falling back to placeholders while the inputs are invalid.
                Text(
                    preview?.let { "${number(it.weightKg, 4)} kg · ${number(it.sacks50Kg, 4)} sak" } ?: "Periksa jumlah dan harga",
                    modifier = Modifier.testTag("feed_mix_weight"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(preview?.let { rupiah(it.cost) } ?: "—", modifier = Modifier.testTag("feed_mix_total"), style = MaterialTheme.typography.headlineSmall)
                Text(
                    preview?.let { "${rupiah(it.pricePerKg)}/kg · ${rupiah(it.pricePerSack)}/sak" } ?: "—",
                    modifier = Modifier.testTag("feed_mix_unit_cost"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Text("Bahan yang harus ditimbang", style = MaterialTheme.typography.titleSmall)
        // The breakdown is hidden entirely while the preview is null; each ingredient amount is
        // computed here as kilograms times price, while the subtotal and premix rows use the mix's
        // own totals.
        preview?.let {
            FeedMixLine("Jagung", "${number(it.cornKg, 4)} kg × ${rupiah(it.cornPrice)}", rupiah(it.cornKg * it.cornPrice))
            FeedMixLine("Konsentrat", "${number(it.concentrateKg, 4)} kg × ${rupiah(it.concentratePrice)}", rupiah(it.concentrateKg * it.concentratePrice))
            FeedMixLine("Katul", "${number(it.branKg, 4)} kg × ${rupiah(it.branPrice)}", rupiah(it.branKg * it.branPrice))
            HorizontalDivider()
            FeedMixLine("Jumlah bahan", "${number(it.weightKg, 4)} kg", rupiah(it.ingredientCost))
            FeedMixLine("Premix", "${number(it.batches, 4)} kali × ${rupiah(it.premixCostPerBatch)}", rupiah(it.premixCost))
        }

        // Hiding the price fields only hides them; their values still feed the preview and the
        // saved mix.
        TextButton(onClick = { showPrices = !showPrices }, modifier = Modifier.testTag("feed_mix_toggle_prices")) {
            Text(if (showPrices) "Tutup harga campuran" else "Periksa / ubah harga campuran")
        }
        if (showPrices) {
            Text("Isi harga bahan dan premix saat ini.", style = MaterialTheme.typography.bodySmall)
            InputField("Jagung (Rp/kg)", "feed_mix_corn_price", corn.value, {
                corn.value = it
                error = null
            }, true)
            InputField("Konsentrat (Rp/kg)", "feed_mix_concentrate_price", concentrate.value, {
                concentrate.value = it
                error = null
            }, true)
            InputField("Katul (Rp/kg)", "feed_mix_bran_price", bran.value, {
                bran.value = it
                error = null
            }, true)
            InputField("Biaya premix per 150 kg (Rp)", "feed_mix_premix_cost", premix.value, {
                premix.value = it
                error = null
            }, true)
        }
        FeedInfo("Premix mengikuti takaran kandang; beratnya di luar 150 kg bahan.")
    }
}

/**
 * Renders one breakdown row as a full-width column of three texts: the title, a muted detail line,
 * and the amount.
 */
@Composable
fun FeedMixLine(title: String, detail: String, amount: String) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(amount, style = MaterialTheme.typography.bodyMedium)
    }
}
