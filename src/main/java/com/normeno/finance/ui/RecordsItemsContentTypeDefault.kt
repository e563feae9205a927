package com.normeno.finance.ui

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "UNCHECKED_CAST_TO_EXTERNAL_INTERFACE_CAUSES_ERROR", "UNUSED_PARAMETER")
object RecordsItemsContentTypeDefault : Function1<RecordItem, Any?> {
    /**
     * Returning null gives every record the same unset content type.
     */
    override fun invoke(it: RecordItem) = null
}
