/*
 * Declares fetching and uploading a finance book against a sync server.
 */
package com.normeno.finance.data

import com.normeno.finance.domain.FinanceBook

interface BookServer {
    fun fetch(connection: SyncConnection): RemoteSnapshot?
    fun upload(connection: SyncConnection, book: FinanceBook, expectedRevision: Long): Long
}
