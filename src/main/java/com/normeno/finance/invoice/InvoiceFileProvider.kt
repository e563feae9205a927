/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.normeno.finance.invoice

import androidx.core.content.FileProvider

internal class InvoiceFileProvider : FileProvider()
