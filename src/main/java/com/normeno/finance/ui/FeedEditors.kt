/*
 * Compose bottom-sheet editors for the feed section of a FinanceBook: ingredient prices with
 * default sack weight, one day's consumption, and one day's chicken population. Each sheet keeps
 * its text fields in saveable state, using lists indexed in FeedIngredient.entries order. On save
 * it parses them inside runCatching and either passes a copied FinanceBook to onSave or stores the
 * exception message as the error. Editing any field clears that error. FeedEditorSheet supplies
 * the shared frame of title, close button, scrolling content, error text and save button, all
 * locked while saving is true.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.normeno.finance.domain.FeedConsumption
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FeedUnit
import com.normeno.finance.domain.FeedingCalculator
import com.normeno.finance.domain.FinanceBook
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

/**
 * Turns a stored number into field text with a comma decimal separator, and null into an empty
 * field. stripTrailingZeros plus toPlainString keeps the text free of exponents, so 12.500 becomes
 * "12,5" and 1000 (stripped to 1E+3) becomes "1000".
 */
fun feedInput(value: BigDecimal?): String =
    value?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: ""

/**
 * Throws IllegalArgumentException naming the label when parsing yields null or the value is zero
 * or negative. The callers show that message as the form error.
 */
fun positiveFeedInput(text: String, label: String): BigDecimal {
    val value = parseNumber(text) ?: throw IllegalArgumentException("Isi $label dengan angka yang valid.")
    require(value > BigDecimal.ZERO) { "$label harus lebih dari nol." }
    return value
}

@Composable
fun FeedEditorSheet(
    title: String,
    saving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    saveTag: String,
    closeDescription: String = "Tutup formulir pakan",
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sheet dismissal, such as a swipe or outside tap, is ignored while saving. The lambda is
    // rebuilt when saving or onDismiss changes, so it never holds a stale flag.
    val dismiss = remember(saving, onDismiss) {
        { if (!saving) onDismiss() }
    }
    AppBottomSheet(onDismiss = dismiss) {
        // In compact mode the sheet wraps its content. Otherwise it takes 92% of the height and
        // the scroll area below fills the remaining space.
        Column(
            Modifier.fillMaxWidth()
                .then(if (compact) Modifier else Modifier.fillMaxHeight(.92f))
                .imePadding()
                .navigationBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The close button calls onDismiss directly but is disabled while saving, which
                // matches the guarded dismiss above.
                AppIconButton(onDismiss, enabled = !saving) {
                    Icon(Icons.Rounded.Close, closeDescription)
                }
            }
            Column(
                Modifier.weight(1f, fill = !compact)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                content()
                // The error sits after the caller's fields inside the scroll area, so a long form
                // may need scrolling to reveal it.
                if (error != null) {
                    Text(
                        error,
                        Modifier.testTag("feed_form_error"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            AppButton(
                onSave,
                Modifier.fillMaxWidth().padding(16.dp).testTag(saveTag),
                enabled = !saving,
            ) { Text(if (saving) "Menyimpan…" else "Simpan") }
        }
    }
}

@Composable
fun FeedPricesSheet(
    book: FinanceBook, saving: Boolean,
    onDismiss: () -> Unit, onSave: (FinanceBook) -> Unit,
) {
    // One string per ingredient, by position in FeedIngredient.entries. Each field writes back
    // through its index.
    var prices by rememberSaveable {
        mutableStateOf(FeedIngredient.entries.map { feedInput(book.feeding.prices[it]) })
    }
    var sackWeight by rememberSaveable { mutableStateOf(feedInput(book.feeding.kgPerSack)) }
    var error by remember { mutableStateOf<String?>(null) }
    val save = remember(book, prices, sackWeight, onSave) {
        {
            runCatching {
                // A blank price removes that ingredient from the prices map entirely, while a
                // filled one must be positive. Prices are checked in entries order before the sack
                // weight, so the first bad price is the error shown.
                val parsed = FeedIngredient.entries.mapIndexedNotNull { index, ingredient ->
                    prices[index].takeIf(String::isNotBlank)?.let {
                        ingredient to positiveFeedInput(it, "harga ${ingredient.label}")
                    }
                }.toMap()
                // Only prices and kgPerSack are replaced. Recorded consumptions keep their own
                // price and sack weight.
                book.copy(feeding = book.feeding.copy(
                    prices = parsed,
                    kgPerSack = positiveFeedInput(sackWeight, "berat per sak"),
                ))
            }.onSuccess(onSave).onFailure { error = it.message }
        }
    }
    FeedEditorSheet("Harga Bahan Pakan", saving, error, onDismiss, { save() }, "save_feed_prices") {
        FeedInfo("Isi harga per kilogram. Harga ini dipakai untuk catatan baru; biaya konsumsi yang sudah dicatat tetap tersimpan.")
        FeedIngredient.entries.forEachIndexed { index, ingredient ->
            InputField(
                "${ingredient.label} (Rp/kg)",
                "feed_price_${ingredient.name}",
                prices[index],
                { value -> prices = prices.toMutableList().also { it[index] = value }; error = null },
                true,
            )
        }
        InputField(
            "Berat standar 1 sak (kg)",
            "feed_default_sack", sackWeight,
            { sackWeight = it; error = null }, true,
        )
    }
}

@Composable
fun FeedDailyConsumptionSheet(
    book: FinanceBook, date: LocalDate, saving: Boolean,
    onDismiss: () -> Unit, onSave: (FinanceBook) -> Unit,
) {
    // Computed once on first composition from the book and date given then, so later changes to
    // either do not refresh these lists. Each item holds all of the day's entries for one
    // ingredient.
    val existing = remember {
        FeedIngredient.entries.map { ingredient ->
            book.feeding.consumptions.filter { it.date == date && it.ingredient == ingredient }
        }
    }
    // A single entry keeps its recorded unit. Several entries are merged, so the row falls back to
    // KG.
    val existingUnits = remember { existing.map { it.singleOrNull()?.unit ?: FeedUnit.KG } }
    val existingQuantities = remember {
        // No entry gives null, which becomes an empty field. One entry shows its quantity in its
        // own unit. Several entries show their summed weightKg, so the row reads in kilograms.
        existing.map { entries ->
            when (entries.size) {
                0 -> null
                1 -> entries.single().quantity
                else -> entries.fold(BigDecimal.ZERO) { total, consumption ->
                    total + consumption.weightKg
                }
            }
        }
    }
    val existingPrices = remember {
        FeedIngredient.entries.mapIndexed { index, ingredient ->
            when {
                // Several entries get a weighted average price, which is total cost ÷ total kg
                // rounded to 4 decimals HALF_UP. For example, costs of 30000 and 10000 over 20 kg
                // give 2000.0000. The !! holds because a non-empty list always gives a non-null
                // summed quantity.
                existing[index].size == 1 -> existing[index].single().pricePerKg
                existing[index].isNotEmpty() -> existing[index]
                    .fold(BigDecimal.ZERO) { total, consumption -> total + consumption.cost }
                    .divide(existingQuantities[index]!!, 4, RoundingMode.HALF_UP)
                else -> book.feeding.prices[ingredient]
            }
        }
    }
    var quantities by rememberSaveable {
        mutableStateOf(existingQuantities.map(::feedInput))
    }
    var units by rememberSaveable {
        mutableStateOf(existingUnits.map(FeedUnit::name))
    }
    var weights by rememberSaveable {
        // A single entry's own sack weight is kept, and the book default is used otherwise.
        mutableStateOf(existing.map { feedInput(it.singleOrNull()?.kgPerSack ?: book.feeding.kgPerSack) })
    }
    // A saveable id per ingredient, used only when the row has no single existing entry to reuse.
    // It stays stable across recomposition and recreation.
    val identities = rememberSaveable {
        FeedIngredient.entries.map { "feed-consumption:${UUID.randomUUID()}" }
    }
    var error by remember { mutableStateOf<String?>(null) }
    // Builds the day's full consumption list, or throws on invalid input. Both the live preview
    // and the save call it.
    fun entries() = FeedIngredient.entries.flatMapIndexed { index, ingredient ->
        val quantity = quantities[index].takeIf(String::isNotBlank)
            ?.let { parseNumber(it) ?: throw IllegalArgumentException("Isi jumlah ${ingredient.label} dengan angka yang valid.") }
            ?: BigDecimal.ZERO
        // A blank field counts as zero. An unparsable one throws, and a negative one fails here.
        require(quantity >= BigDecimal.ZERO) { "Jumlah ${ingredient.label} tidak boleh negatif." }
        // Zero yields no entries, so saving removes any recorded entries for that ingredient on
        // this date.
        if (quantity.signum() == 0) emptyList() else {
            val unit = FeedUnit.valueOf(units[index])
            // Parsed for every unit, including KG, where the weight field is hidden and keeps its
            // initial text.
            val weight = positiveFeedInput(weights[index], "berat sak ${ingredient.label}")
            val original = existingQuantities[index]
            // compareTo lets weights that differ only in scale match, so 50 and 50.00 count as the
            // same.
            val unchangedCustomWeight = unit != FeedUnit.KG &&
                existing[index].singleOrNull()?.kgPerSack?.compareTo(weight) == 0
            // Untouched rows keep their recorded entries, including the price at the time.
            if (original?.compareTo(quantity) == 0 && unit == existingUnits[index] &&
                (unit == FeedUnit.KG || unchangedCustomWeight)
            ) return@flatMapIndexed existing[index]
            // A changed row needs a price, either the recorded, averaged or current one. Otherwise
            // saving fails with this message.
            val price = existingPrices[index]
                ?: throw IllegalArgumentException(
                    "Isi harga ${ingredient.label} terlebih dahulu melalui Edit Harga.")
            // A changed row collapses into one entry. It reuses the id of a single existing entry,
            // or the saved identity when there were several or none.
            listOf(
                FeedConsumption(
                    existing[index].singleOrNull()?.id ?: identities[index],
                    date,
                    ingredient,
                    quantity,
                    unit,
                    price,
                    weight,
                ),
            )
        }
    }
    // Invalid input turns the preview into null, which makes the per-ingredient costs show "—"
    // instead of an error. The preview is rebuilt on every recomposition.
    val preview = runCatching(::entries).getOrNull()
    val weight = preview?.fold(BigDecimal.ZERO) { total, item -> total + item.weightKg }
    val cost = preview?.fold(BigDecimal.ZERO) { total, item -> total + item.cost }
    val save = remember(book, date, quantities, units, weights, onSave) {
        {
            runCatching {
                // The whole day's list goes to saveDay in one call. Validation errors from
                // entries() surface as the form error.
                FeedingCalculator.saveDay(book, date, entries())
            }.onSuccess(onSave).onFailure { error = it.message }
        }
    }
    FeedEditorSheet("Konsumsi Pakan Harian", saving, error, onDismiss, { save() }, "save_feed_day") {
        Text(dateLabel(date), style = MaterialTheme.typography.titleMedium)
        FeedInfo("Isi semua bahan yang diberikan hari ini, lalu simpan sekali. Kosong atau 0 berarti tidak digunakan.")
        FeedIngredient.entries.forEachIndexed { index, ingredient ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    FeedIngredientIcon(ingredient)
                    Column(Modifier.weight(1f)) {
                        Text(ingredient.label, style = MaterialTheme.typography.titleMedium)
                        Text(existingPrices[index]?.let { "${rupiah(it)}/kg" }
                            ?: "Harga belum diisi",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The row's cost comes from the preview entries of this ingredient, merged
                    // entries included.
                    Text(preview?.filter { it.ingredient == ingredient }
                        ?.fold(BigDecimal.ZERO) { total, item -> total + item.cost }
                        ?.let(::rupiah) ?: "—",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium)
                }
                InputField(
                    "Jumlah ${ingredient.label}",
                    "feed_day_quantity_${ingredient.name}",
                    quantities[index],
                    { value -> quantities = quantities.toMutableList().also { it[index] = value }; error = null },
                    true,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FeedUnit.entries.forEach { unit ->
                        FilterChip(
                            selected = units[index] == unit.name,
                            onClick = {
                                units = units.toMutableList().also { it[index] = unit.name }
                                error = null
                            },
                            label = { Text(unit.label) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                .testTag("feed_day_unit_${ingredient.name}_${unit.name}"),
                        )
                    }
                }
                // The sack weight field appears only while SACK is selected for this row.
                if (units[index] == FeedUnit.SACK.name) {
                    InputField(
                        "Berat 1 sak ${ingredient.label} (kg)",
                        "feed_day_sack_${ingredient.name}",
                        weights[index],
                        { value -> weights = weights.toMutableList().also { it[index] = value }; error = null },
                        true,
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Total ${number(weight, 4)} kg", style = MaterialTheme.typography.titleSmall)
                Text(rupiah(cost), Modifier.testTag("feed_day_cost_preview"), style = MaterialTheme.typography.titleLarge)
            }
        }
        FeedInfo("Harga mengikuti pengaturan bahan. Catatan yang sudah ada tetap memakai harga dan berat sak saat dicatat.")
    }
}

@Composable
fun FeedPopulationSheet(
    book: FinanceBook, date: LocalDate, saving: Boolean,
    onDismiss: () -> Unit, onSave: (FinanceBook) -> Unit,
) {
    var value by rememberSaveable {
        // Prefilled from the population that FeedingCalculator.summary reports for this date, or
        // empty when it is null.
        mutableStateOf(FeedingCalculator.summary(book, date).population?.toString() ?: "")
    }
    var error by remember { mutableStateOf<String?>(null) }
    val save = remember(book, date, value, onSave) {
        {
            runCatching {
                val parsed = positiveFeedInput(value, "populasi ayam")
                // intValueExact throws ArithmeticException for fractions or values outside Int
                // range, such as "12,5" or "3000000000". That exception is replaced by a readable
                // message.
                val population = try {
                    parsed.intValueExact()
                } catch (e: ArithmeticException) {
                    throw IllegalStateException("Populasi harus berupa bilangan bulat, maksimal 2.147.483.647.")
                }
                // Map addition overwrites any population already stored for this date.
                book.copy(feeding = book.feeding.copy(
                    populations = book.feeding.populations + (date to population)))
            }.onSuccess(onSave).onFailure { error = it.message }
        }
    }
    FeedEditorSheet("Populasi Ayam", saving, error, onDismiss, { save() }, "save_feed_population") {
        Text(dateLabel(date), style = MaterialTheme.typography.titleSmall)
        InputField(
            "Jumlah ayam (ekor)", "feed_population", value,
            { value = it; error = null }, true)
        FeedInfo("Populasi disimpan untuk tanggal ini. Konsumsi per ekor = total pakan dalam gram ÷ jumlah ayam.")
    }
}
