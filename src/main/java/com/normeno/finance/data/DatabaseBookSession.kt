/*
 * Holds the book, revision and user last confirmed by a BookServer, and sends saves only against
 * that state. connect fills the fields and save compares against and advances them; disconnect
 * clears them, after which save fails until connect runs again.
 */
package com.normeno.finance.data

import com.normeno.finance.domain.AppUser
import com.normeno.finance.domain.FinanceBook

class DatabaseBookSession(private val server: BookServer = RemoteBookClient()) {
    var book: FinanceBook? = null
        private set
    var revision: Long? = null
        private set
    var user: AppUser? = null
        private set

    fun connect(connection: SyncConnection): FinanceBook {
        // A null snapshot and a snapshot without a book both fail with the same message.
        val result = server.fetch(connection) ?: error("Buku database belum tersedia. Hubungi pengelola.")
        val remoteBook = checkNotNull(result.book) {
            "Buku database belum tersedia. Hubungi pengelola."
        }
        // The fields are assigned only after this check passes, so a server missing any of the
        // four features leaves the earlier state untouched.
        require(
            result.supportsFeeding &&
                result.supportsGeneralSales &&
                result.supportsEggStockTypes &&
                result.supportsCreamPricing,
        ) { "API database perlu diperbarui sebelum aplikasi dapat digunakan." }
        book = remoteBook
        revision = result.revision
        user = result.user
        return remoteBook
    }

    fun save(connection: SyncConnection, previous: FinanceBook, changed: FinanceBook): FinanceBook {
        // The caller's previous book must equal the held one, so edits built on stale data are
        // rejected before any upload.
        check(previous == book && revision != null) { "Data telah berubah. Muat ulang database sebelum menyimpan." }
        val acknowledgedRevision = server.upload(connection, changed, requireNotNull(revision))
        // These lines run only when upload returns, so RemoteConflict or any other failure leaves
        // book and revision as they were.
        book = changed
        revision = acknowledgedRevision
        return changed
    }

    fun disconnect() {
        book = null
        revision = null
        user = null
    }
}
