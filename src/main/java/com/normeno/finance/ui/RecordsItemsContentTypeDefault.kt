/*
 * Supplies a content type of null for every record, whatever it holds.
 */
package com.normeno.finance.ui

object RecordsItemsContentTypeDefault : Function1<RecordItem, Any?> {
    override fun invoke(record: RecordItem) = null
}
