/*
 * Holds each fixed piece of the daily operations UI as a composable lambda that is built once and
 * stored in a field. These pieces are headers, icons, button labels, an empty-state card and
 * sample page renders. Callers pass these fields into slots, so the same lambda instance is
 * supplied on every recomposition instead of a fresh one per call. None of the lambdas capture
 * outside state: they read only theme values and constant strings. The empty-state card is the one
 * field that composes another field of this object.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.normeno.finance.ui.theme.AppShape

/**
 * Fields are initialised once, in declaration order, when the object is first accessed.
 */
internal object `ComposableSingletons$DailyOperationsKt` {
  /**
   * The LazyItemScope receiver lets this be handed directly to a lazy list item slot as a section
   * header.
   */
  internal val gacaranDeliveriesHeader: @Composable LazyItemScope.() ->
      Unit = {
    Text(
      text = "Pengiriman gacaran hari ini",
      style = MaterialTheme.typography.titleMedium
    )
  }

  /**
   * Renders DailyOperationsPage with the preview book and date, false as the third argument, and
   * two callbacks that ignore their argument, so interactions do nothing.
   */
  internal val sampleDailyPage: @Composable () -> Unit = {
    DailyOperationsPage(
      DailyPreviewBook,
      DailyPreviewDate,
      false,
      { _ -> },
      { _ -> }
    )
  }

  /**
   * Makes the same call with the same arguments as sampleDailyPage, held as a separate instance.
   */
  internal val sampleDailyPageCopy: @Composable () -> Unit = {
    DailyOperationsPage(
      DailyPreviewBook,
      DailyPreviewDate,
      false,
      { _ -> },
      { _ -> }
    )
  }

  /**
   * The lambda reads noAllocationsCardContent only when it runs, not when this field is
   * initialised, so the field declared further down is already set by then.
   */
  internal val noAllocationsCard: @Composable LazyItemScope.() -> Unit = {
    Surface(
      shape = AppShape.card,
      color = MaterialTheme.colorScheme.surface,
      border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
      content = `ComposableSingletons$DailyOperationsKt`.noAllocationsCardContent
    )
  }

  /**
   * Icons given a contentDescription are announced by screen readers; the ones given null are
   * treated as decorative.
   */
  internal val closeAllocationSheetIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Tutup daftar pembagian"
    )
  }

  internal val allocationSearchPlaceholder: @Composable () -> Unit = {
    Text("Cari pelanggan")
  }

  /**
   * A null description means accessibility services skip this icon; the placeholder text beside it
   * carries the meaning.
   */
  internal val allocationSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Search,
      contentDescription = null
    )
  }

  internal val allocationSearchClearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Hapus pencarian"
    )
  }

  internal val editHarvestIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "Catat perolehan dan pembagian"
    )
  }

  // Empty-state card content shown when there are no shares yet
  internal val noAllocationsCardContent: @Composable () -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(
        horizontal = 24.dp,
        vertical = 28.dp
      ),
      verticalArrangement = Arrangement.spacedBy(
        space = 8.dp
      ),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Draws a 48 dp circle filled with the primary color at alpha 0.09 (9% opacity), so the
      // badge is a faint tint behind the full-strength primary icon.
      Box(
        modifier = Modifier.size(
          size = 48.dp
        ).background(
          color = MaterialTheme.colorScheme.primary.copy(
            alpha = 9.0E-2f
          ),
          shape = CircleShape
        ),
        contentAlignment = Alignment.Center
      ) {
        Icon(
          imageVector = Icons.Rounded.People,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.primary
        )
      }

      // The Column's spacedBy(8.dp) puts equal gaps between the badge, this title and the hint
      // below, all centered horizontally.
      Text(
        text = "Belum ada pembagian",
        style = MaterialTheme.typography.titleMedium
      )
      // TextAlign.Center centers each wrapped line; the Column's horizontalAlignment only centers
      // the text block as a whole.
      Text(
        text = "Tambah pembagian untuk memulai.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }

  /**
   * This icon carries its own label, unlike the search icons, so it is announced even with no text
   * beside it.
   */
  internal val removeAllocationIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.RemoveCircleOutline,
      contentDescription = "Hapus pembagian"
    )
  }

  /**
   * The RowScope receiver lays these out in a row, with a 6 dp spacer between icon and label; the
   * icon has no description because the label text follows it.
   */
  internal val addCustomerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = null
    )
    Spacer(
      modifier = Modifier.width(6.dp)
    )
    Text("Tambah pelanggan")
  }

  /**
   * Cancel and save labels are RowScope lambdas, so they fit a slot that expects row content.
   */
  internal val allocationCancelText: @Composable RowScope.() -> Unit = {
    Text("Batal")
  }

  internal val allocationSaveText: @Composable RowScope.() -> Unit = {
    Text("Simpan")
  }

  /**
   * Shows the same text as allocationSearchPlaceholder but is its own field, so changing one does
   * not affect the other search box.
   */
  internal val historySearchPlaceholder: @Composable () -> Unit = {
    Text("Cari pelanggan")
  }

  internal val historySearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Search,
      contentDescription = null
    )
  }

  internal val historySearchClearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Hapus pencarian"
    )
  }

  internal val closeCustomerHistoryIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Tutup riwayat pelanggan"
    )
  }

  internal val editOrderIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Edit,
      contentDescription = "Edit pesanan"
    )
  }

  /**
   * Unlike the other standalone icon fields, this one is tinted primary; the rest take the content
   * color of wherever they are placed.
   */
  internal val invoiceIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ReceiptLong,
      contentDescription = "Lihat invoice",
      tint = MaterialTheme.colorScheme.primary
    )
  }

  /**
   * Both text labels use a RowScope receiver, matching row-content slots like the cancel and save
   * labels above.
   */
  internal val editEntryText: @Composable RowScope.() -> Unit = {
    Text("Edit catatan")
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text("Tutup")
  }
}
