package com.normeno.finance.ui

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** id-ID: "." groups thousands and "," marks decimals. */
val Indonesian: Locale = Locale.forLanguageTag("id-ID")

private val dayFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Indonesian)
private val monthFormat = DateTimeFormatter.ofPattern("MMMM yyyy", Indonesian)

/** A dot-only text counts as grouped thousands only in this shape, so "1.500" is 1500 but "12.5" is 12,5. */
private val groupedThousands = Regex("[+-]?\\d{1,3}(\\.\\d{3})+")
private val plainDecimal = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)")

/**
 * Up to [decimals] fraction digits, rounded HALF_UP, trailing zeros dropped: number(2790) is
 * "2.790" and number(BigDecimal("12.3456"), 1) is "12,3". Null shows as a dash.
 */
fun number(value: BigDecimal?, decimals: Int = 0): String {
    if (value == null) return "—"
    return NumberFormat.getNumberInstance(Indonesian).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = decimals
        roundingMode = RoundingMode.HALF_UP
    }.format(value)
}

@JvmName("numberOf")
fun BigDecimal.number(decimals: Int = 0): String = number(this, decimals)

/** Whole rupiah, rounded HALF_UP: 12500.5 gives "Rp 12.501". Null shows as a dash. */
fun rupiah(value: BigDecimal?): String = if (value == null) "—" else "Rp ${number(value)}"

/** The value is already a percentage (90 means 90%); one decimal at most. */
fun percent(value: BigDecimal?): String = if (value == null) "—" else "${number(value, 1)}%"

/** Short amount for tight tiles: 950, 12,5 rb, 53,8 jt, 1,2 M, 3 T. */
fun compactNumber(value: Double): String {
    val size = kotlin.math.abs(value)
    val (divisor, suffix) = when {
        size >= 1e12 -> 1e12 to " T"
        size >= 1e9 -> 1e9 to " M"
        size >= 1e6 -> 1e6 to " jt"
        size >= 1e3 -> 1e3 to " rb"
        else -> 1.0 to ""
    }
    return number(BigDecimal.valueOf(value / divisor), 1) + suffix
}

/** "4 Agu 2026". */
fun dateLabel(date: LocalDate): String = date.format(dayFormat)

/** "Agustus 2026". */
fun monthLabel(month: YearMonth): String = month.format(monthFormat)

/**
 * Reads what a user typed: "12,5" and "1.234.567,89" (comma decimals, dot grouping), "12," while
 * typing, and a dot decimal such as "12.5" when no comma is present. Blank or anything else gives
 * null; the sign is kept, so callers decide about negatives.
 */
fun parseNumber(text: String): BigDecimal? {
    val raw = text.trim()
    val plain = when {
        ',' in raw -> raw.replace(".", "").replace(',', '.')
        groupedThousands.matches(raw) -> raw.replace(".", "")
        else -> raw
    }
    return if (plainDecimal.matches(plain)) plain.toBigDecimalOrNull() else null
}

/** Animation length for app motion: [millis], or 0 when the system's animations are turned off. */
@Composable
fun appMotionDuration(millis: Int): Int {
    val resolver = LocalContext.current.contentResolver
    val scale = remember(resolver) {
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }
    return if (scale == 0f) 0 else millis
}
