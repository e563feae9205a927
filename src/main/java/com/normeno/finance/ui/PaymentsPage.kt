/*
 * Groups the book's sales into customer accounts and lists them in a lazy column, below a card
 * with the total still unpaid and the number of accounts. Tapping a sale line, or an id that
 * another page writes into focusedSaleId, sets openSaleId, which opens SaleStatusSheet on that
 * sale. Saving there runs through saveOrShow and closes the sheet only on success. A combined
 * invoice for an account with two or more sales, or one sale's invoice from the status sheet, is
 * held in invoice and shown by InvoiceSheet until it is dismissed.
 */
package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.AppUser
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleCashLedger
import java.math.BigDecimal
import java.time.LocalDate

/** The customers' accounts: one per customer and channel, the channel a combined invoice needs. */
internal fun customerAccounts(book: FinanceBook): List<CustomerAccount> =
    book.sales.groupBy { it.customer.trim().lowercase(Indonesian) to it.channelLabel }.values.map { sales ->
        CustomerAccount(
            name = sales.first().customer.trim(),
            sales = sales.sortedByDescending { it.date },
            bundles = sales.fold(BigDecimal.ZERO) { total, sale -> total + sale.bundles },
            paid = sales.fold(BigDecimal.ZERO) { total, sale -> total + FinanceCalculator.salePaid(sale, book.settings) },
            outstanding = sales.fold(BigDecimal.ZERO) { total, sale -> total + FinanceCalculator.saleOutstanding(sale, book.settings) },
            unpriced = sales.count { FinanceCalculator.saleHasUnpricedItems(sale = it, settings = book.settings) },
        )
    }.sortedWith(compareByDescending<CustomerAccount> { it.outstanding }.thenBy { it.name })

/**
 * PAYMENTS: the customers' accounts with their sales; a sale's status is changed here, its payment
 * going to cash in on [date]. [focusedSaleId] opens a sale that another page shows. An employee
 * ([user] not the owner) changes only the sales that [AppUser.canManage] allows.
 */
@Composable
fun PaymentsPage(
    book: FinanceBook,
    date: LocalDate,
    busy: Boolean,
    user: AppUser?,
    focusedSaleId: MutableState<String?>,
    onSave: (FinanceBook) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds an id rather than a Sale, so the sheet below always reads the sale from the current
    // book; if no sale in the book has the id, firstOrNull gives null and no sheet is shown.
    var openSaleId by remember { mutableStateOf<String?>(null) }
    var invoice by remember { mutableStateOf<List<Sale>?>(null) }
    // Keyed on the focus value. The id is copied into openSaleId and focusedSaleId is cleared, so
    // the same id can be focused again later; the clear restarts the effect with null, which does
    // nothing.
    LaunchedEffect(focusedSaleId.value) {
        if (focusedSaleId.value != null) {
            openSaleId = focusedSaleId.value
            focusedSaleId.value = null
        }
    }
    // Recomputed on every recomposition. Accounts are grouped on the trimmed, lowercased customer
    // name plus the channel, so " Budi " and "budi" on one channel share one account, named after
    // the first sale's trimmed name.
    val accounts = customerAccounts(book)
    LazyColumn(modifier.fillMaxSize().testTag("payments_list"), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SurfaceCard {
                // Sums every account's outstanding; for example, accounts owing 50.000 and 20.000
                // show 70.000 and "2 pelanggan".
                Metric("Belum dibayar", rupiah(accounts.fold(BigDecimal.ZERO) { total, it -> total + it.outstanding }), "${accounts.size} pelanggan")
            }
        }
        // The total card above is still shown, with a zero sum.
        if (accounts.isEmpty()) item { EmptyState("Belum ada penjualan.") }
        // Each account comes from a groupBy group, so its sales list is never empty and first()
        // always has a sale. Two groups differ in their lowercased names or their channels, so
        // their name and channel keys differ as well.
        items(accounts, key = { "${it.name}:${it.sales.first().channelLabel}" }) { account ->
            SurfaceCard {
                Text("${account.name} · ${account.sales.first().channelLabel}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                DetailRow("${account.sales.size} nota · ${number(account.bundles, 4)} ikat", "Dibayar ${rupiah(account.paid)}")
                DetailRow("Belum dibayar", rupiah(account.outstanding))
                // Counts the account's sales for which saleHasUnpricedItems returns true, not the
                // unpriced items themselves.
                if (account.unpriced > 0) {
                    Text("${account.unpriced} nota belum berharga", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                account.sales.forEach { sale -> SaleLine(book, sale) { openSaleId = it } }
                // The combined invoice takes the account's sales in their sorted order, newest
                // first.
                if (account.sales.size > 1) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton({ invoice = account.sales }) { Text("Invoice gabungan") }
                    }
                }
            }
        }
    }
    val open = book.sales.firstOrNull { it.id == openSaleId }
    if (open != null) {
        // The sheet is disabled while saving or when canManage returns false for this sale. With
        // no user, the safe call gives null, null == false is false, and nothing is disabled.
        SaleStatusSheet(book, open, date, busy || user?.canManage(open) == false, onSave, { invoice = listOf(open) }) { openSaleId = null }
    }
    invoice?.let { InvoiceSheet(book, it) { invoice = null } }
}

/**
 * Sets one sale to paid in full or not paid and saves it through SaleCashLedger with the page
 * date; "Lihat invoice" opens that sale's invoice while the sheet stays open.
 */
@Composable
private fun SaleStatusSheet(
    book: FinanceBook,
    sale: Sale,
    date: LocalDate,
    busy: Boolean,
    onSave: (FinanceBook) -> Unit,
    onInvoice: () -> Unit,
    onClose: () -> Unit,
) {
    // Only a sale whose status is "Lunas" starts as "Lunas". A partly paid "Sebagian" sale starts
    // as "Belum Lunas", so saving it without touching the choice sends false.
    var status by remember { mutableStateOf(if (saleStatus(sale, book) == "Lunas") "Lunas" else "Belum Lunas") }
    var error by remember { mutableStateOf<String?>(null) }
    // The tag "sale" gives the test tags sale_error and sale_save; a refused save keeps the sheet
    // open with the rule's message.
    FormSheet("Nota ${sale.customer}", "sale", error, busy, onClose, onSave = {
        val saved = saveOrShow(onSave, { error = it }) {
            // The new status is applied to the sale first, and the changed sale is then saved into
            // the book with the page date.
            SaleCashLedger.save(book, SaleCashLedger.withPaymentStatus(sale, book.settings, status == "Lunas"), date)
        }
        if (saved) onClose()
    }) {
        DetailRow("Tanggal", dateLabel(sale.date))
        DetailRow("Kanal", sale.channelLabel)
        // Total and Dibayar are the values currently in the book, not values that follow the
        // unsaved choice.
        DetailRow("Total", rupiah(FinanceCalculator.saleTotal(sale, book.settings)))
        DetailRow("Dibayar", rupiah(FinanceCalculator.salePaid(sale, book.settings)))
        PaymentStatusChoice(status, { status = it }, "sale_status")
        TextButton(onInvoice, Modifier.testTag("sale_invoice")) { Text("Lihat invoice") }
    }
}
