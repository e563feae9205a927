/*
 * Renders date-selection controls: a strip of day cards for one week, a daily navigator with
 * previous and next buttons and a calendar dialog, and scrollable month or year cards for reports.
 * Every card is drawn by the private CalendarCard as a selectable tab-role surface, highlighted
 * when selected. The chosen date always comes in as a parameter and changes go out through
 * onChange, so the caller must pass the new date back before the highlight moves. The only local
 * state is whether DailyDateNavigator's picker dialog is open.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.ReportPeriod
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppShape
import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun WeekDateCards(date: LocalDate, onChange: (LocalDate) -> Unit) {
    // The week begins at whatever date ReportPeriod.WEEK.start returns for the given date, and the
    // seven days are that start plus 0 to 6 days.
    val start = ReportPeriod.WEEK.start(date)
    val days = (0..6).map { start.plusDays(it.toLong()) }
    // Labels are picked by each day's ISO day-of-week value (1 is Monday, 7 is Sunday), not by its
    // position in days. For example, a Wednesday has value 3 and gets index 2, "Rab".
    val labels = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")
    // Both layouts share this lambda and differ only in the modifier. A card is selected only when
    // its day equals date, and its test tag embeds the ISO date string.
    val card: @Composable (LocalDate, Modifier) -> Unit = { day, modifier ->
        CalendarCard(
            label = labels[day.dayOfWeek.value - 1],
            value = day.dayOfMonth.toString(),
            selected = day == date,
            description = dateLabel(day),
            tag = "calendar_day_$day",
            onClick = { onChange(day) },
            modifier = modifier
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // At a font scale of 1.5 or more, cards switch to the scrolling layout and use the wider
        // 112dp width.
        val largeText = density.fontScale >= 1.5f
        // Seven equal cards only fit when text is not enlarged and the row is wide enough.
        val useWeek = !largeText && maxWidth >= 348.dp
        if (useWeek) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup()
                    .testTag("week_date_cards"),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                days.forEach { day ->
                    card(day, Modifier.weight(1f))
                }
            }
        } else {
            val listState = rememberLazyListState()
            // This effect is keyed on date, so it runs again for each new date. It scrolls so the
            // day before the selected one is first in view. A Wednesday (value 3) gives index 1,
            // and a Monday gives -1, which is clamped to 0.
            LaunchedEffect(date) {
                listState.scrollToItem((date.dayOfWeek.value - 2).coerceAtLeast(0))
            }
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup()
                    .testTag("week_date_cards"),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys are the dates' ISO strings, so each card keeps its identity while the list
                // recomposes.
                items(days, key = { it.toString() }) { day ->
                    card(day, Modifier.width(if (largeText) 112.dp else 80.dp))
                }
            }
        }
    }
}

/**
 * Cards are at least 76dp tall. The description is set as the card's contentDescription so
 * accessibility services get the full date, not just the short label and value. The selected card
 * uses the lime color and the others use surfaceContainer.
 */
@Composable
private fun CalendarCard(
    label: String,
    value: String,
    selected: Boolean,
    description: String,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .heightIn(min = 76.dp)
            .testTag(tag)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab
            )
            .semantics { contentDescription = description },
        shape = AppShape.field,
        color = if (selected) AppColors.lime else MaterialTheme.colorScheme.surfaceContainer,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            Modifier.padding(horizontal = 2.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                label,
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
            Text(
                value,
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DailyDateNavigator(date: LocalDate, onChange: (LocalDate) -> Unit) {
    // This flag alone controls whether the picker dialog is in the composition. Confirm and cancel
    // both reset it, and so does dismissing the dialog.
    var showCalendar by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrow buttons move the date by exactly one day and leave month and year rollover
            // to LocalDate.
            AppIconButton(onClick = { onChange(date.minusDays(1)) }) {
                Icon(Icons.Rounded.ChevronLeft, contentDescription = "Hari sebelumnya")
            }
            TextButton(
                onClick = { showCalendar = true },
                modifier = Modifier
                    .weight(1f)
                    .testTag("choose_date")
            ) {
                Text(dateLabel(date), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(18.dp))
            }
            AppIconButton(onClick = { onChange(date.plusDays(1)) }) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = "Hari berikutnya")
            }
        }
        WeekDateCards(date, onChange)
    }
    if (showCalendar) {
        // The picker works in UTC milliseconds.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showCalendar = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let {
                        // Converting back through UTC returns the same calendar date that went in,
                        // whatever the device time zone. If nothing is selected, the date stays
                        // the same, but the dialog still closes.
                        onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    showCalendar = false
                }) {
                    Text("Pilih")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCalendar = false }) {
                    Text("Batal")
                }
            }
        ) {
            DatePicker(picker)
        }
    }
}

/** Date cards for the report period: the week strip, or scrollable month or year cards. */
@Composable
fun ReportDateCards(date: LocalDate, period: ReportPeriod, onChange: (LocalDate) -> Unit) {
    // The week period reuses the week strip and skips all of the month and year logic below.
    if (period == ReportPeriod.WEEK) {
        WeekDateCards(date, onChange)
        return
    }

    val state = rememberLazyListState()
    val currentYear = date.year
    // The list holds up to seven years centered on the current one, clamped to 1..9999. 2024 gives
    // 2021..2027, and year 2 gives 1..5.
    val years = (1.coerceAtLeast(currentYear-3)..minOf(9999, currentYear+3)).toList()
    // This effect is keyed on year, month and period only. Picking another day in the same month
    // does not scroll the list again.
    LaunchedEffect(date.year, date.monthValue, period) {
        if (period == ReportPeriod.MONTH) {
            // The list scrolls so the month before the selected one shows first. Month 1 gives
            // index 0, and month 5 gives index 3, so April leads.
            state.scrollToItem((date.monthValue - 2).coerceAtLeast(0))
        } else {
            // For 2024 in 2021..2027, indexOf returns 3, so the list scrolls to index 2, which is
            // 2023.
            state.scrollToItem((years.indexOf(date.year) - 1).coerceAtLeast(0))
        }
    }

    val density = LocalDensity.current
    // This uses the same font-scale threshold and card widths as the scrolling week strip.
    val cardWidth = if (density.fontScale >= 1.5f) 112.dp else 80.dp

    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .testTag("report_period_cards"),
        state = state,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (period == ReportPeriod.MONTH) {
            // Months are keyed by their number, 1 to 12. withMonth keeps the day of the month but
            // moves it to the last valid day when needed, so Jan 31, 2024 becomes Feb 29, 2024.
            items((1..12).toList(), key = { it }) { month ->
                CalendarCard(
                    label = date.year.toString(),
                    value = Month.of(month).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    selected = month == date.monthValue,
                    description = "${Month.of(month).getDisplayName(TextStyle.FULL, Locale.getDefault())} ${date.year}",
                    tag = "report_month_$month",
                    onClick = { onChange(date.withMonth(month)) },
                    modifier = Modifier.width(cardWidth)
                )
            }
        } else {
            // Years are keyed by their number. withYear moves Feb 29 to Feb 28 when the target
            // year is not a leap year, so Feb 29, 2024 becomes Feb 28, 2023.
            items(years, key = { it }) { year ->
                CalendarCard(
                    label = "Tahun",
                    value = year.toString(),
                    selected = year == date.year,
                    description = "Tahun $year",
                    tag = "report_year_$year",
                    onClick = { onChange(date.withYear(year)) },
                    modifier = Modifier.width(cardWidth)
                )
            }
        }
    }
}
