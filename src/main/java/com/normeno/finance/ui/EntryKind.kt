/*
 * Lists the six kinds of entry, each with its display label text.
 */
package com.normeno.finance.ui

enum class EntryKind(val label: String) {
    SALE("Penjualan telur"), CASH_IN("Kas masuk"), CASH_OUT("Kas keluar"),
    FEED("Pembelian pakan"), PRODUCTION("Produksi harian"), DEBT("Hutang & piutang"),
}
