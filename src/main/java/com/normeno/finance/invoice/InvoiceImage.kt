/*
 * Turns a SaleInvoice into a PNG. render decodes the logo resource and passes it to
 * InvoicePainter, and write compresses the painted bitmap into a caller's stream. shareFile and
 * exportFile send that stream to a file in an "invoices" cache subdirectory. shareFile names the
 * file after the invoice number, so writing the same invoice again overwrites it, while exportFile
 * creates a new temp file each time. saveTo copies an already written file to a content Uri.
 */
package com.normeno.finance.invoice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.normeno.finance.R
import com.normeno.finance.domain.SaleInvoice
import java.io.File
import java.io.OutputStream

internal object InvoiceImage {

    const val MIME_TYPE = "image/png"

    fun render(
        context: Context,
        invoice: SaleInvoice,
    ): Bitmap {
        val logo = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.ic,
        ) ?: error("Logo Toko Contoh belum dapat dibaca.")

        // The logo is recycled whether painting succeeds or throws, and only the painted bitmap is
        // returned.
        return try {
            InvoicePainter.render(invoice, logo)
        } finally {
            logo.recycle()
        }
    }

    fun write(
        context: Context,
        invoice: SaleInvoice,
        output: OutputStream,
    ) {
        val bitmap = render(context, invoice)

        try {
            // PNG is lossless, so the quality argument of 100 has no effect, and a false result is
            // turned into an error.
            if (!bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    output,
                )
            ) {
                error("Gambar invoice belum dapat disimpan.")
            }
        } finally {
            bitmap.recycle()
        }
    }

    fun shareFile(
        context: Context,
        invoice: SaleInvoice,
    ): File {
        val directory = File(context.cacheDir, "invoices")

        // check throws IllegalStateException when the directory neither exists nor can be created.
        check(directory.exists() || directory.mkdirs())

        val output = File(
            directory,
            "${invoice.number}.png",
        )

        output.outputStream().use { stream ->
            write(context, invoice, stream)
        }

        return output
    }

    fun exportFile(
        context: Context,
        invoice: SaleInvoice,
    ): File {
        val directory = File(
            context.cacheDir,
            "invoices",
        )

        check(directory.exists() || directory.mkdirs())

        val output = File.createTempFile(
            "export-",
            ".png",
            directory,
        )

        // A failed export must not leave a partial temp file behind.
        try {
            output.outputStream().use { stream ->
                write(context, invoice, stream)
            }
        } catch (exception: Exception) {
            output.delete()
            throw exception
        }

        return output
    }

    fun saveTo(
        context: Context,
        snapshot: File,
        destination: Uri,
    ) {
        // A missing or zero-length snapshot fails here, before the destination is opened or
        // truncated.
        require(
            snapshot.isFile &&
                snapshot.length() > 0L,
        ) { "PNG belum tersedia. Pilih Simpan PNG lagi." }
        // Mode "wt" truncates the existing content, so a shorter PNG leaves no trailing bytes from
        // an earlier one.
        val stream = context.contentResolver
            .openOutputStream(
                destination,
                "wt",
            )
            ?: error("Lokasi simpan belum dapat dibuka.")

        stream.use { output ->
            snapshot.inputStream().use { input ->
                input.copyTo(output)
            }
        }
    }

    const val WIDTH = 1080
}
