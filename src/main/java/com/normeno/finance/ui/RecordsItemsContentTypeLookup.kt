/*
 * Turns a per-record content-type function into an index-based one by applying it to items[index].
 */
package com.normeno.finance.ui


class RecordsItemsContentTypeLookup(
    private val contentType: Function1<RecordItem, Any?>,
    private val items: List<RecordItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
