/*
 * Turns a monthly recap into a single tall PNG image. render first fills a list of rows, then
 * measures each one with StaticLayout, adds up the heights to size the bitmap, and finally draws
 * every row onto a white canvas. write compresses that bitmap into a stream. exportFile calls
 * write with a new temp file in the cache folder, so callers wanting a file never handle the
 * bitmap directly.
 */
package com.normeno.finance.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.normeno.finance.domain.MonthlyRecap
import com.normeno.finance.ui.monthLabel
import com.normeno.finance.ui.number
import com.normeno.finance.ui.rupiah
import com.normeno.finance.ui.monthlyRecapNotes
import java.io.File
import java.io.OutputStream

object MonthlyRecapImage {
    const val WIDTH = 1440
    private const val PAD = 64
    private const val INK = 0xFF252135.toInt()
    private const val MUTED = 0xFF706A7D.toInt()

    /**
     * A row with an empty value is drawn as a note across the full content width. heading makes it
     * bold and adds extra spacing. result marks the large headline figure, which is coloured by
     * its sign.
     */
    private data class Row(
        val label: String,
        val value: String = "",
        val heading: Boolean = false,
        val result: Boolean = false,
    )

    /**
     * The caller owns the returned bitmap and must recycle it. Throws IllegalArgumentException
     * when the rows would exceed the height cap.
     */
    fun render(farmName: String, recap: MonthlyRecap): Bitmap {
        val rows = buildList {
            add(Row(farmName, heading = true))
            add(Row("REKAP BULANAN · ${monthLabel(recap.month)}", heading = true))
            add(Row(if (recap.isProvisional) "HASIL SEMENTARA" else "HASIL REKAP", heading = true))
            // With no activity the value is a dash, so the sign labels only describe months that
            // have data.
            add(Row(
                value = if (!recap.hasActivity) "—" else rupiah(recap.result),
                label = when {
                    !recap.hasActivity -> "Belum ada data"
                    recap.result.signum() < 0 -> "Minus"
                    recap.result.signum() > 0 -> "Plus"
                    else -> "Seimbang"
                },
                result = true,
            ))
            add(Row("Omzet dikurangi total pengeluaran bulan ini."))
            if (recap.unpricedSales > 0) {
                add(Row("${recap.unpricedSales} nota belum lengkap harga. Hasil dan harga rata-rata belum final."))
            }
            add(Row("OMZET PENJUALAN", heading = true))
            recap.salesByChannel.forEach { add(Row(it.label, rupiah(it.amount))) }
            add(Row("Total omzet", rupiah(recap.salesRevenue)))
            add(Row("Pengakuan omzet mengikuti tanggal nota, tanpa menambah pembayaran nota lagi."))
            add(Row("PENGELUARAN BULAN INI", heading = true))
            // Paid salary gets its own row, so expense categories labelled "Gaji" (any case) are
            // skipped below to avoid listing it twice.
            add(Row("Gaji yang sudah dibayar", rupiah(recap.salaryPaid)))
            recap.cashExpenses
                .filterNot { it.label.equals("Gaji", ignoreCase = true) }
                .forEach { add(Row(it.label, rupiah(it.amount))) }
            add(Row("Total pengeluaran", rupiah(recap.cashOut)))
            add(Row("Gaji masuk saat dibayar. Gaji yang belum dibayar belum mengurangi hasil bulan ini."))
            add(Row("TELUR & HARGA JUAL", heading = true))
            add(Row("Perolehan telur", "${recap.productionBundles.number(2)} ikat"))
            add(Row("Berat perolehan", "${recap.productionKg.number(2)} kg"))
            add(Row("Hari tercatat", "${recap.productionDays} dari ${recap.month.lengthOfMonth()} hari"))
            add(Row("Telur terjual", "${recap.salesBundles.number(2)} ikat · ${recap.salesKg.number(2)} kg"))
            add(Row("Harga jual rata-rata", recap.sellingPricePerKg?.let { "${rupiah(it)}/kg" } ?: "Belum tersedia"))
            add(Row("1 ikat = ${recap.kgPerBundle.number(2)} kg. Harga rata-rata = omzet ÷ kg terjual."))
            add(Row("ESTIMASI HPP", heading = true))
            add(Row("HPP per kg telur", recap.hppPerKg?.let { "${rupiah(it)}/kg" } ?: "Belum tersedia"))
            add(Row("HPP per ikat", recap.hppPerBundle?.let { "${rupiah(it)}/ikat" } ?: "Belum tersedia"))
            add(Row("HPP = total pengeluaran ÷ kg perolehan telur yang tercatat."))
            add(Row("ARUS KAS BULAN INI", heading = true))
            add(Row("Saldo awal", rupiah(recap.openingCash)))
            add(Row("Kas masuk", rupiah(recap.cashIn)))
            add(Row("Kas keluar", rupiah(recap.cashOut)))
            add(Row("Perubahan kas", rupiah(recap.cashNet)))
            add(Row("Saldo akhir", rupiah(recap.closingCash)))
            add(Row("Sisa tagihan nota bulan ini (saat ini)", rupiah(recap.outstandingNow)))
            add(Row("Kas mengikuti tanggal pembayaran, termasuk pelunasan nota bulan lain atau modal jika tercatat."))
            add(Row("KETERANGAN PERHITUNGAN", heading = true))
            monthlyRecapNotes(recap).forEach { add(Row(it)) }
        }

        // With WIDTH 1440 and PAD 64, contentWidth is 1312, and valueWidth is 1312 − 700 − 32 =
        // 580.
        val contentWidth = WIDTH - PAD * 2
        val labelWidth = 700
        val valueWidth = contentWidth - labelWidth - 32
        val layouts = rows.map { row ->
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = when {
                    // Only a negative result is red. Zero results and months with no activity use
                    // the green colour.
                    row.result -> if (recap.result.signum() < 0) 0xFF9B304D.toInt() else 0xFF19754D.toInt()
                    row.value.isEmpty() && !row.heading -> MUTED
                    else -> INK
                }
                textSize = when {
                    row.result -> 50f
                    row.heading -> 37f
                    row.value.isNotEmpty() -> 32f
                    else -> 27f
                }
                typeface = Typeface.create("sans-serif", if (row.heading || row.result) Typeface.BOLD else Typeface.NORMAL)
            }
            // Note rows wrap at the full content width. Rows that have a value wrap their label at
            // 700 px, leaving room for the value column.
            val label = StaticLayout.Builder.obtain(
                row.label, 0, row.label.length, paint, if (row.value.isEmpty()) contentWidth else labelWidth
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(5f, 1f).build()
            // The value is right-aligned within its 580 px column and is null for note rows.
            val value = row.value.takeIf(String::isNotEmpty)?.let {
                StaticLayout.Builder.obtain(it, 0, it.length, paint, valueWidth)
                    .setAlignment(Layout.Alignment.ALIGN_OPPOSITE).setIncludePad(false).setLineSpacing(5f, 1f).build()
            }
            Triple(row, label, value)
        }
        // The 128 is the top and bottom PAD. Each row adds the taller of its two layouts plus a 32
        // px gap, and headings add 54, which includes the extra 22 applied before them when
        // drawing. For example, a 45 px heading contributes 99.
        val height = 128 + layouts.sumOf { (row, left, right) -> maxOf(left.height, right?.height ?: 0) + if (row.heading) 54 else 32 }
        // The size is checked before allocation, so an overlong recap fails without creating a
        // huge bitmap.
        require(height <= 18_000) { "Rekap terlalu panjang untuk satu gambar. Ringkas kategori pengeluaran sebelum menyimpan PNG." }
        val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        // If drawing fails, the bitmap is recycled before the exception is rethrown, so its memory
        // is not held.
        try {
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                var y = PAD.toFloat()
                layouts.forEach { (row, label, value) ->
                    if (row.heading) y += 22f
                    save(); translate(PAD.toFloat(), y); label.draw(this); restore()
                    // The value column starts at 64 + 700 + 32 = 796, and 796 + 580 = 1376 = WIDTH
                    // − PAD, so right-aligned values end at the right margin.
                    value?.let { save(); translate((PAD + labelWidth + 32).toFloat(), y); it.draw(this); restore() }
                    y += maxOf(label.height, value?.height ?: 0) + 32
                }
            }
            return bitmap
        } catch (exception: Exception) {
            bitmap.recycle()
            throw exception
        }
    }

    fun write(farmName: String, recap: MonthlyRecap, output: OutputStream) {
        val bitmap = render(farmName, recap)
        try {
            // PNG is lossless, so the quality argument is ignored. A false return from compress
            // becomes an IllegalStateException, and the finally block still recycles the bitmap.
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Gambar rekap belum dapat dibuat." }
        } finally {
            bitmap.recycle()
        }
    }

    fun exportFile(context: Context, farmName: String, recap: MonthlyRecap): File {
        // check throws IllegalStateException if the folder neither exists nor can be created.
        val folder = File(context.cacheDir, "monthly-recaps").apply { check(exists() || mkdirs()) }
        // createTempFile adds a unique part to the name, so repeated exports of the same month do
        // not overwrite each other.
        val file = File.createTempFile("rekap-${recap.month}-", ".png", folder)
        return try {
            file.outputStream().use { write(farmName, recap, it) }
            file
        } catch (exception: Exception) {
            // A partly written file is deleted before rethrowing, so callers only receive complete
            // PNGs.
            file.delete()
            throw exception
        }
    }
}
