/*
 * Runs the invoice image export on the Default dispatcher and returns the produced file, keeping
 * the rendering off the caller's thread.
 */
package com.normeno.finance.ui

import android.content.Context

import com.normeno.finance.domain.SaleInvoice
import com.normeno.finance.invoice.InvoiceImage

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportInvoiceSnapshot(context: Context, invoice: SaleInvoice): File =
    withContext(Dispatchers.Default) { InvoiceImage.exportFile(context, invoice) }
