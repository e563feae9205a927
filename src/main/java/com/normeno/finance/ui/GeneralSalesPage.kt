package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.RetailInventory
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.SaleCashLedger
import com.normeno.finance.domain.SaleWeight
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

/**
 * GENERAL: the day's sales to general buyers (buyerType GENERAL), weighed in kg and ons, with their
 * payment status, invoice and the way to the payments page ([onOpenSale]).
 */
@Composable
fun GeneralSalesPage(
    book: FinanceBook,
    date: LocalDate,
    busy: Boolean,
    onSave: (FinanceBook) -> Unit,
    onOpenSale: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var adding by remember { mutableStateOf(false) }
    var invoice by remember { mutableStateOf<Sale?>(null) }
    val sales = book.sales.filter { it.buyerType == "GENERAL" && it.date == date }
    LazyColumn(modifier.fillMaxSize().testTag("general_list"), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            AppButton({ adding = true }, Modifier.fillMaxWidth().testTag("general_new"), enabled = !busy) { Text("Tambah penjualan umum") }
        }
        if (sales.isEmpty()) item { EmptyState("Belum ada penjualan umum pada tanggal ini.") }
        items(sales, key = { it.id }) { sale ->
            SurfaceCard {
                SaleLine(book, sale, onOpenSale)
                DetailRow("Berat", "${number(sale.quantity, 4)} kg")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton({ invoice = sale }, Modifier.testTag("general_invoice_${sale.id}")) { Text("Lihat invoice") }
                }
            }
        }
    }
    if (adding) GeneralSaleSheet(book, date, busy, onSave) { adding = false }
    invoice?.let { InvoiceSheet(book, it) { invoice = null } }
}

@Composable
private fun GeneralSaleSheet(book: FinanceBook, date: LocalDate, busy: Boolean, onSave: (FinanceBook) -> Unit, onClose: () -> Unit) {
    var customer by remember { mutableStateOf("") }
    var kg by remember { mutableStateOf("") }
    var ons by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Belum Lunas") }
    var error by remember { mutableStateOf<String?>(null) }
    FormSheet("Penjualan umum ${dateLabel(date)}", "general", error, busy, onClose, onSave = {
        val saved = saveOrShow(onSave, { error = it }) {
            val weight = SaleWeight.kilograms(parseNumber(kg) ?: BigDecimal.ZERO, parseNumber(ons) ?: BigDecimal.ZERO)
            // Weighed eggs leave the stock as bundles of kgPerBundle, like the stored general sales.
            val sale = Sale(
                UUID.randomUUID().toString(), date, customer.trim(),
                weight.divide(book.settings.kgPerBundle, 4, RoundingMode.HALF_UP), parseNumber(price) ?: BigDecimal.ZERO,
                quantity = weight, unit = "KG", buyerType = "GENERAL",
            )
            SaleCashLedger.save(book, SaleCashLedger.withPaymentStatus(sale, book.settings, status == "Lunas"), date)
                .also { RetailInventory.validate(it, date, book) }
        }
        if (saved) onClose()
    }) {
        InputField("Nama pembeli", "general_name", customer, { customer = it })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            InputField("Kg", "general_kg", kg, { kg = it }, decimal = true, modifier = Modifier.weight(1f))
            InputField("Ons", "general_ons", ons, { ons = it }, decimal = true, modifier = Modifier.weight(1f))
        }
        InputField("Harga per kg", "general_price", price, { price = it }, decimal = true)
        PaymentStatusChoice(status, { status = it }, "general_status")
    }
}
