/*
 * Builds a share intent for an invoice image by exposing the file from InvoiceImage.shareFile
 * through a FileProvider URI and granting the receiving app read access.
 */
package com.normeno.finance.invoice

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.normeno.finance.domain.SaleInvoice

object InvoiceSharing {
    fun createIntent(context: Context, invoice: SaleInvoice): Intent {
        val file = InvoiceImage.shareFile(context, invoice)
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.invoices", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = InvoiceImage.MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newUri(context.contentResolver, "Invoice", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
