/*
 * Runs the copy of the source file to the given URI on the IO dispatcher, keeping that work off
 * the caller's thread.
 */
package com.normeno.finance.ui

import android.content.Context
import android.net.Uri

import com.normeno.finance.invoice.InvoiceImage

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeInvoiceImage(context: Context, source: File, uri: Uri) = withContext(Dispatchers.IO) {
    InvoiceImage.saveTo(context, source, uri)
}
