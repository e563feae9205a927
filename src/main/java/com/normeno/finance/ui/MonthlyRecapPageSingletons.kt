/*
 * Supplies fixed Compose content for the monthly recap page: an empty-month message, button and
 * title labels, and a sample salary calculation. The sample rows are separate lambdas that
 * salarySimulationContent lays out in a fixed order inside a LazyColumn. Each lambda is held as a
 * val in an object, so one instance can be passed directly into item, button or dialog content
 * slots.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

internal object MonthlyRecapPageSingletons {
    /**
     * Uses a LazyItemScope receiver so it can be passed to a LazyColumn item. The recap_empty test
     * tag lets UI tests find it.
     */
    internal val emptyRecapText: @Composable LazyItemScope.() -> Unit = {
        Text("Belum ada catatan pada bulan ini. Pilih bulan lain atau tambahkan catatan usaha.", modifier = Modifier.testTag("recap_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The RowScope receiver lets these labels fill a button's content slot.
     */
    internal val salaryExampleButtonText: @Composable RowScope.() -> Unit = {
        Text("Lihat contoh gaji")
    }

    internal val understoodButtonText: @Composable RowScope.() -> Unit = {
        Text("Mengerti")
    }

    internal val salaryExpenseExampleTitle: @Composable () -> Unit = {
        Text("Contoh pengeluaran gaji")
    }

    internal val oneMonthExampleLabel: @Composable LazyItemScope.() -> Unit = {
        Text("Contoh satu bulan:")
    }

    /**
     * The sample amounts are literals and are not computed from each other. Changing one row means
     * updating the total row and the result text by hand.
     */
    internal val omzetRow: @Composable LazyItemScope.() -> Unit = {
        DetailRow("Omzet", rupiah(BigDecimal("20000000")))
    }

    internal val feedRow: @Composable LazyItemScope.() -> Unit = {
        DetailRow("Pembelian pakan", rupiah(BigDecimal("10000000")))
    }

    internal val salaryPaidRow: @Composable LazyItemScope.() -> Unit = {
        DetailRow("Gaji dibayar", rupiah(BigDecimal("3000000")))
    }

    internal val otherExpenseRow: @Composable LazyItemScope.() -> Unit = {
        DetailRow("Pengeluaran lain", rupiah(BigDecimal("2000000")))
    }

    /**
     * Equals feed 10,000,000 plus salary 3,000,000 plus other expenses 2,000,000.
     */
    internal val totalExpenseRow: @Composable LazyItemScope.() -> Unit = {
        DetailRow("Total pengeluaran", rupiah(BigDecimal("15000000")))
    }

    /**
     * Omzet 20,000,000 minus total expenses 15,000,000 gives the 5,000,000 surplus shown here.
     */
    internal val salaryExampleResult: @Composable LazyItemScope.() -> Unit = {
        Text("Hasil: Plus Rp 5.000.000", modifier = Modifier.testTag("recap_salary_example_result"), fontWeight = FontWeight.SemiBold)
    }

    /**
     * Only the paid part of a salary counts in a month. If 3,000,000 is owed and 2,000,000 is
     * paid, 2,000,000 counts now and the remaining 1,000,000 counts in the month it is settled.
     */
    internal val salaryExplanation: @Composable LazyItemScope.() -> Unit = {
        Text("Jika gaji Rp 3.000.000 baru dibayar Rp 2.000.000, pengeluaran gaji bulan ini Rp 2.000.000. Sisa Rp 1.000.000 masuk pada bulan saat dilunasi.")
    }

    internal val sampleDisclaimer: @Composable LazyItemScope.() -> Unit = {
        Text("Ini contoh saja. Angka rekap Anda mengikuti catatan yang tersimpan.", style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Item order here is the display order. The rows are composed lazily, with 12 dp of spacing
     * between them.
     */
    internal val salarySimulationContent: @Composable () -> Unit = {
        LazyColumn(modifier = Modifier.testTag("recap_salary_simulation"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(content = oneMonthExampleLabel)
            item(content = omzetRow)
            item(content = feedRow)
            item(content = salaryPaidRow)
            item(content = otherExpenseRow)
            item(content = totalExpenseRow)
            item(content = salaryExampleResult)
            item(content = salaryExplanation)
            item(content = sampleDisclaimer)
        }
    }

}
