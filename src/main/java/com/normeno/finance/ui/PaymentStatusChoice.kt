/*
 * Renders a labelled, radio-style group for picking one payment status string and reports each
 * pick through onChange. PaymentStatusChoice builds the option list, then checks the available
 * width and font scale to lay the options out in a row or a stacked column. Each option is drawn
 * by StatusPill, which compares its item against the current status, styles itself to match and
 * calls onChange with its own item when tapped. No selection state is held here, so the caller
 * must pass the new status back in for the highlight to move.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppShape

@Composable
fun PaymentStatusChoice(
    status: String,
    onChange: (String) -> Unit,
    tag: String,
    allowPartial: Boolean = false
) {
    // Option order is fixed, and "Sebagian" is added only when allowPartial is true, giving two or
    // three options.
    val statuses = buildList {
        add("Belum Lunas")
        add("Lunas")
        if (allowPartial) add("Sebagian")
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Status pembayaran", style = MaterialTheme.typography.labelLarge)
        BoxWithConstraints(Modifier.fillMaxWidth().selectableGroup()) {
            // Options go side by side only when they fit the width and the font is not scaled up.
            val rowFits = LocalDensity.current.fontScale < 1.30f &&
                maxWidth >= (if (allowPartial) 300.dp else 240.dp)
            // For example, with allowPartial true and a width of 280dp, 280 is below 300, so the
            // options stack even at normal font scale.
            if (rowFits) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // weight(1f) gives each pill an equal share of the row width.
                    statuses.forEach { item -> StatusPill(item, status, onChange, tag, Modifier.weight(1f)) }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    statuses.forEach { item -> StatusPill(item, status, onChange, tag, Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}

@Composable
private fun StatusPill(
    item: String,
    status: String,
    onChange: (String) -> Unit,
    tag: String,
    modifier: Modifier
) {
    // Matching ignores case, so a status of "lunas" still selects "Lunas"; a status that matches
    // no item leaves every pill unselected.
    val selected = status.equals(item, ignoreCase = true)
    // Only "Lunas" uses the connected colour; every other option uses the theme primary colour.
    val statusTone = when {
        item == "Lunas" -> AppColors.connected
        else -> MaterialTheme.colorScheme.primary
    }
    // The suffix builds the test tag, so tag "pay" with item "Sebagian" gives "pay_partial"; any
    // item not listed falls back to "unpaid".
    val suffix = when (item) {
        "Lunas" -> "paid"
        "Sebagian" -> "partial"
        else -> "unpaid"
    }
    // Keying on onChange and item keeps the same click lambda across recompositions until either
    // of them changes.
    val onSelect = remember(onChange, item) { { onChange(item) } }
    Surface(
        modifier = modifier
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .testTag("${tag}_${suffix}"),
        shape = AppShape.field,
        color = if (selected) statusTone.copy(alpha = .09f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) statusTone else MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            Modifier.heightIn(min = 52.dp).padding(horizontal = 10.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Icon(
                if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (selected) statusTone else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Only the shown text changes; onChange still receives "Belum Lunas" as written.
            val label = if (item == "Belum Lunas") "Belum lunas" else item
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
        }
    }
}
