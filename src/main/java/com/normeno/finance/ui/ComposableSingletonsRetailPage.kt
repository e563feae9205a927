/*
 * Holds fixed parts of the retail page's UI as top-level composable lambdas. These include a
 * label, icons, button bodies, a section header and an empty-state row. Each is a val built once,
 * so callers pass the same lambda instance each time instead of making a new one. Apart from the
 * modifier given to allocatableLabel and the receiver scope, they take no inputs, so each draws
 * the same thing wherever it is placed. RowScope lambdas fill button content slots and
 * LazyItemScope lambdas serve as lazy list items.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.normeno.finance.ui.theme.AppColors
import com.normeno.finance.ui.theme.AppShape

/**
 * The caller supplies the modifier, so placement and sizing stay with the caller, while colour and
 * type style come from the current MaterialTheme.
 */
val allocatableLabel: @Composable (Modifier) -> Unit = { modifier ->
    Text(
        text = "Bisa dialokasikan",
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The icon has a null content description because the text beside it already names the action for
 * screen readers.
 */
val newAllocationButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        Icons.Rounded.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
            Spacer(Modifier.width(8.dp))
            Text("Alokasi baru")
}

/**
 * Its LazyItemScope receiver lets it be passed directly as a lazy list item, and it delegates
 * drawing to SectionHeader.
 */
val historyHeader: @Composable (LazyItemScope.() -> Unit) = {
    SectionHeader("Riwayat jatah")
}

/**
 * This is the empty state for a date with no retail sales. It places a 40 dp icon box and a
 * message 12 dp apart, centred vertically.
 */
val noRetailSalesRow: @Composable (LazyItemScope.() -> Unit) = {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // Primary colour at 10% alpha paints a faint tint in the AppShape.field shape behind the
        // 22 dp icon.
        Box(
                Modifier
                        .size(40.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f), AppShape.field),
                contentAlignment = Alignment.Center,
        ) {
            Icon(
                    imageVector = Icons.Rounded.Storefront,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
            )
        }
                // weight(1f) works here because the lambda runs in Row's RowScope. It gives the
                // text all the width left after the box and gap, so a long message wraps inside
                // the row.
                Text(
                text = "Belum ada penjualan eceran pada tanggal ini.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * No text sits next to this icon, so its content description is what a screen reader announces.
 */
val closeAllocationHistoryIcon: @Composable (() -> Unit) = {
    Icon(Icons.Rounded.Close, contentDescription = "Tutup riwayat alokasi")
}

/**
 * The icon is drawn at 19 dp and tinted with AppColors.stockContent rather than the surrounding
 * content colour.
 */
val deleteAllocationIcon: @Composable (() -> Unit) = {
    Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = "Hapus alokasi",
            modifier = Modifier.size(19.dp),
            tint = AppColors.stockContent,
    )
}

val addBuyerIcon: @Composable (() -> Unit) = {
    Icon(
            imageVector = Icons.Rounded.PersonAdd,
            contentDescription = "Tambah pembeli",
            modifier = Modifier.size(24.dp),
    )
}

/**
 * This uses the same icon as addBuyerIcon at 20 dp, with a null description because the label
 * names the action.
 */
val addBuyerButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
            imageVector = Icons.Rounded.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Tambah pembeli")
}

val deleteAllocationButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
    )
            Spacer(Modifier.width(8.dp))
            Text("Hapus alokasi")
}

/**
 * Allocation and buyer forms get separate cancel and save lambdas, so either form's button text
 * can change without affecting the other.
 */
val allocationCancelText: @Composable (RowScope.() -> Unit) = {
    Text("Batal")
}

val allocationSaveText: @Composable (RowScope.() -> Unit) = {
    Text("Simpan")
}

val buyerCancelText: @Composable (RowScope.() -> Unit) = {
    Text("Batal")
}

val buyerSaveText: @Composable (RowScope.() -> Unit) = {
    Text("Simpan")
}
