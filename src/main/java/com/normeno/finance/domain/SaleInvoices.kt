/*
 * Builds invoices from egg sales. create turns one Sale into a SaleInvoice with a line for each
 * positive main, cream or gacaran quantity and with money totals from FinanceCalculator, and the
 * invoice is also stored as its own single order. combine checks a group of sales, calls create
 * for each one in date-then-id order, and merges the results by adding up the money and joining
 * the lines and orders. The numbers come from the sale date and a hash of the sale ids, so the
 * same sales always give the same number.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.format.DateTimeFormatter

object SaleInvoices {
    @Throws(NoSuchAlgorithmException::class)
    fun create(book: FinanceBook, sale: Sale): SaleInvoice {
        val settings = book.settings
        val totalKg = FinanceCalculator.saleKg(sale, settings)
        val extraKg = sale.extraBundles * settings.kgPerBundle
        // Main weight is the total minus the extra bundles, e.g. 30 kg total with 2 extra bundles
        // at 5 kg each leaves 20 kg.
        val mainKg = totalKg - extraKg
        val lines = mutableListOf<InvoiceLine>()
        // A line is added only for a positive quantity, so zero amounts produce no line, and an
        // invoice can end up with no lines at all.
        if (mainKg.signum() > 0) lines += InvoiceLine(sale.eggLabel, sale.mainQuantity, if (sale.unit == "KG") "kg" else "ikat", mainKg, sale.pricePerKg)
        // Cream uses its own price per kg when one is set, and otherwise the main price.
        if (sale.creamBundles.signum() > 0) lines += InvoiceLine("Telur cream", sale.creamBundles, "ikat", sale.creamBundles * settings.kgPerBundle, sale.creamPricePerKg ?: sale.pricePerKg)
        if (sale.gacaranBundles.signum() > 0) lines += InvoiceLine("Telur gacaran", sale.gacaranBundles, "ikat", sale.gacaranBundles * settings.kgPerBundle, sale.pricePerKg, sale.gacaranDeliveryDate)
        // Invoice number suffix: first 6 bytes of the SHA-256 of the sale id, as hex
        val hash = MessageDigest.getInstance("SHA-256").digest(sale.id.encodeToByteArray()).take(6).joinToString("") { "%02X".format(it.toInt() and 255) }
        // The invoice is built first and then copied, so its one order can reuse the final number,
        // lines and totals.
        return SaleInvoice(
            number = "INV-${sale.date.format(DateTimeFormatter.BASIC_ISO_DATE)}-$hash",
            farm = settings.farmName,
            customer = sale.customer,
            date = sale.date,
            channel = sale.channelLabel,
            lines = lines,
            priced = !FinanceCalculator.saleHasUnpricedItems(sale, settings),
            total = FinanceCalculator.saleTotal(sale, settings),
            paid = FinanceCalculator.salePaid(sale, settings),
            outstanding = FinanceCalculator.saleOutstanding(sale, settings),
            notes = sale.notes,
        ).let { invoice ->
            invoice.copy(orders = listOf(InvoiceOrder(invoice.number, invoice.date, invoice.lines, invoice.priced, invoice.total, invoice.paid, invoice.outstanding, invoice.notes)))
        }
    }

    fun combine(book: FinanceBook, sales: List<Sale>): SaleInvoice {
        // The input must be non-empty, with no repeated id, one customer (compared ignoring case
        // and surrounding spaces) and one channel label.
        require(sales.isNotEmpty()) { "Pilih setidaknya satu nota untuk membuat invoice." }
        require(sales.map { it.id }.distinct().size == sales.size) { "Nota yang sama tidak boleh dihitung dua kali." }
        require(sales.all { it.customer.trim().lowercase() == sales.first().customer.trim().lowercase() }) { "Invoice gabungan harus untuk satu pelanggan." }
        require(sales.map { it.channelLabel }.distinct().size == 1) { "Nota harus berasal dari kanal Tagihan yang sama." }
        // Sorting by date with id as the tie-breaker fixes the order of lines and orders and makes
        // the last invoice the latest one.
        val orderedSales = sales.sortedWith(compareBy<Sale> { it.date }.thenBy { it.id })
        val singles = orderedSales.map { create(book, it) }
        // A single sale returns its own invoice unchanged, with an INV- number rather than INV-G-.
        if (singles.size == 1) return singles.single()
        // Combined number suffix: hash over the sorted, NUL-joined sale ids
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(orderedSales.map { it.id }.sorted().joinToString("\u0000").encodeToByteArray())
            .take(6).joinToString("") { "%02X".format(it.toInt() and 255) }
        // The latest sale supplies the combined date, channel and number date.
        val latest = singles.last()
        return SaleInvoice(
            number = "INV-G-${latest.date.format(DateTimeFormatter.BASIC_ISO_DATE)}-$hash",
            farm = book.settings.farmName,
            customer = singles.first().customer.trim(),
            date = latest.date,
            channel = latest.channel,
            lines = singles.flatMap { it.lines },
            priced = singles.all { it.priced },
            total = singles.fold(BigDecimal.ZERO) { total, invoice -> total.add(invoice.total) },
            paid = singles.fold(BigDecimal.ZERO) { total, invoice -> total.add(invoice.paid) },
            outstanding = singles.fold(BigDecimal.ZERO) { total, invoice -> total.add(invoice.outstanding) },
            notes = "",
            orders = singles.flatMap { it.orders },
        )
    }
}
