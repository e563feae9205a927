/*
 * Turns a per-record key function into an index-based one by applying it to items[index].
 */
package com.normeno.finance.ui


class RecordsItemsKeyLookup(
    private val key: Function1<RecordItem, Any>,
    private val items: List<RecordItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
