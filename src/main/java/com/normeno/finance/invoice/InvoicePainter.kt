/*
 * Renders a sale invoice into one 1080-pixel-wide ARGB bitmap. Layout runs in a single pass: each
 * helper measures its content, the caller advances a running y coordinate, and the helper queues a
 * drawing lambda in a shared list instead of painting at once, because the bitmap height is known
 * only after every block is measured. Once the final height is fixed, the canvas is cleared to
 * white, corner art is painted at two opposite corners, and the queued lambdas are replayed in
 * list order. List order is paint order, so later entries cover earlier ones.
 */
package com.normeno.finance.invoice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.graphics.withSave
import com.normeno.finance.domain.InvoiceOrder
import com.normeno.finance.domain.InvoicePaymentDetails
import com.normeno.finance.domain.SaleInvoice
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil

object InvoicePainter {
    /**
     * Most x positions and column widths below are pixel literals that assume this width and
     * margin, so changing WIDTH alone will misalign the columns.
     */
    private const val WIDTH = 1080
    private const val MARGIN = 64f
    private const val MIN_HEIGHT = 1528
    /**
     * checkHeight keeps content bottoms at or below MAX_HEIGHT - 260, which matches the 260 pixels
     * of bottom padding that render adds before it sizes the bitmap.
     */
    private const val MAX_HEIGHT = 12000
    private val ink = Color.rgb(24, 37, 47)
    private val muted = Color.rgb(84, 97, 109)
    private val blue = Color.rgb(77, 110, 148)
    private val orange = Color.rgb(233, 144, 64)
    private val accent = Color.rgb(157, 81, 18)

    /**
     * Returns a new bitmap and never draws onto the logo. It throws IllegalArgumentException,
     * through require, when any text exceeds 40,000 characters or the content would be taller than
     * MAX_HEIGHT allows.
     */
    fun render(invoice: SaleInvoice, logo: Bitmap): Bitmap {
        val locale = Locale.forLanguageTag("id-ID")
        // Quantities keep up to four decimals, so 2.5 formats as "2,5" with the Indonesian decimal
        // comma.
        val quantityFormat = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 4 }
        // Money has no decimals and rounds half up, so 12500.5 formats as "12.501" with the
        // Indonesian grouping dot. renderMoney then prefixes "Rp ".
        val moneyFormat = NumberFormat.getNumberInstance(locale).apply {
            maximumFractionDigits = 0
            roundingMode = RoundingMode.HALF_UP
        }
        // Each entry is replayed on the final canvas. Appending gives paint-over order, and
        // inserting at an index paints underneath later entries.
        val draws = mutableListOf<Canvas.() -> Unit>()
        var y = 112f
        val logoSize = 210f
        val textWidth = 952
        val right = WIDTH - MARGIN
        // The logo is a 210-pixel square with its top-left corner at (64, 140).
        val logoRect = RectF(MARGIN, y + 28f, MARGIN + logoSize, y + 28f + logoSize)
        // restoreToCount in finally undoes the rounded clip even if drawBitmap throws, so later
        // draws are not clipped.
        draws += {
            val clip = Path().apply { addRoundRect(logoRect, 12f, 12f, Path.Direction.CW) }
            val state = save()
            clipPath(clip)
            try { drawBitmap(logo, null, logoRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) } finally { restoreToCount(state) }
        }
        val logoBottom = y + 28f + logoSize
        val farmTop = logoBottom + 16f
        // renderText returns a height, so adding the starting top turns it into a bottom
        // coordinate.
        val farmBottom = renderText(draws, invoice.farm, MARGIN, farmTop, 460, 26f, true) + farmTop
        var metaY = renderText(
            draws, "INVOICE", 560f, y + 28f, 456, 72f, true, align = Layout.Alignment.ALIGN_OPPOSITE
        ) + y + 28f + 22f
        // Each meta row is a bordered cell. The label column starts at 572 and the value column at
        // 708, with a divider at x 696. The row height is the taller of the two texts plus 24
        // pixels, 12 above and 12 below.
        fun meta(label: String, value: String) {
            val top = metaY
            val h1 = renderText(draws, label, 572f, top + 12f, 110, 20f)
            val h2 = renderText(draws, value, 708f, top + 12f, 296, 20f, align = Layout.Alignment.ALIGN_OPPOSITE)
            metaY += maxOf(h1, h2) + 24f
            val bottom = metaY
            // The outline is stroke-only, so queuing it after the texts does not hide them.
            draws += {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = muted; style = Paint.Style.STROKE; strokeWidth = 1.2f
                }
                drawRect(560f, top, right, bottom, paint)
                drawLine(696f, top, 696f, bottom, paint)
            }
        }
        meta("Invoice", invoice.number)
        meta("Tanggal", invoice.date.renderDate(locale))
        // The period row appears only when the invoice covers more than one order.
        if (invoice.orderCount > 1) meta("Periode", "${invoice.firstDate.renderDate(locale)} – ${invoice.date.renderDate(locale)}")
        meta("Status", invoice.status)
        // Content resumes 42 pixels below whichever header column ends lower.
        y = maxOf(farmBottom, metaY) + 42f

        val tableTop = y
        // The header band is queued before the header labels, so the labels paint on top of it.
        renderBox(draws, MARGIN, tableTop, right, tableTop + 58f, orange)
        renderText(draws, "Deskripsi", MARGIN + 24f, tableTop + 17f, 400, 22f, true)
        renderText(draws, "Berat", 510f, tableTop + 17f, 112, 22f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
        renderText(draws, "Harga/kg", 642f, tableTop + 17f, 160, 22f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
        renderText(draws, "Jumlah", 822f, tableTop + 17f, 170, 22f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
        y = tableTop + 58f

        // A single-order invoice is wrapped into one InvoiceOrder built from the invoice-level
        // fields, so the loop below covers both cases. The orders.size > 1 checks then skip the
        // per-order headings and subtotals.
        val orders = if (invoice.orders.size > 1) {
            invoice.orders
        } else {
            listOf(InvoiceOrder(
                invoice.number,
                invoice.date,
                invoice.lines,
                invoice.priced,
                invoice.total,
                invoice.paid,
                invoice.outstanding,
                invoice.notes
            ))
        }
        orders.forEachIndexed { index, order ->
            y += 18f
            if (orders.size > 1) {
                y += renderText(
                    draws,
                    "Nota ${(index + 1).toString().padStart(2, '0')} · ${order.date.renderDate(locale)}",
                    MARGIN + 24f,
                    y,
                    textWidth - 48,
                    23f,
                    true,
                    blue
                ) + 6f
                y += renderText(draws, order.number, MARGIN + 24f, y, textWidth - 48, 20f, color = muted) + 12f
            }
            order.lines.forEachIndexed { lineIndex, line ->
                val description = if (line.unit == "kg") {
                    line.label
                } else {
                    "${line.label} · ${quantityFormat.format(line.quantity)} ${line.unit}"
                }
                // The row advances by its tallest cell, so a description that wraps pushes the
                // next row down.
                val rowHeight = maxOf(
                    renderText(draws, description, MARGIN + 24f, y, 400, 24f),
                    renderText(draws, "${quantityFormat.format(line.kilograms)} kg", 510f, y, 112, 22f, align = Layout.Alignment.ALIGN_OPPOSITE),
                    renderText(draws, if (line.pricePerKg.signum() > 0) line.pricePerKg.renderMoney(moneyFormat) else "Belum diisi", 642f, y, 160, 22f, align = Layout.Alignment.ALIGN_OPPOSITE),
                    renderText(draws, if (line.pricePerKg.signum() > 0) line.total.renderMoney(moneyFormat) else "—", 822f, y, 170, 23f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
                )
                y += rowHeight + 14f
                line.deliveryDate?.let { date ->
                    y += renderText(draws, "Dikirim ${date.renderDate(locale)}", MARGIN + 24f, y, textWidth - 48, 20f, color = muted) + 12f
                }
                // Thin rules go only between lines. The full-width rule queued at the end of each
                // order closes the last line.
                if (lineIndex < order.lines.lastIndex) {
                    renderRule(draws, y, MARGIN + 24f, WIDTH - MARGIN - 24f, 0.7f)
                    y += 14f
                }
            }
            if (orders.size > 1) {
                val orderTotal = if (order.priced) order.total.renderMoney(moneyFormat) else "menunggu harga"
                val paid = order.paid.renderMoney(moneyFormat)
                val due = if (order.priced) order.outstanding.renderMoney(moneyFormat) else "menunggu harga"
                y += renderText(
                    draws,
                    "Total nota $orderTotal  ·  Dibayar $paid  ·  Sisa $due",
                    MARGIN + 24f,
                    y,
                    textWidth - 48,
                    20f,
                    color = muted
                ) + 12f
            }
            if (order.notes.isNotBlank()) y += renderText(draws, "Catatan: ${order.notes}", MARGIN + 24f, y, textWidth - 48, 22f, color = muted) + 14f
            y += 8f
            renderRule(draws, y)
        }
        y += 38f

        val lowerTop = y
        // The customer column and the totals column, whose totalY starts at lowerTop, both begin
        // at the same top. Each measures its own height independently.
        val leftY = y + renderText(draws, "Tagihan kepada", MARGIN, y, 450, 25f, true, accent) + 14f
        val customerBottom = leftY + renderText(draws, invoice.customer, MARGIN, leftY, 450, 30f, true) + 12f
        val infoBottom = customerBottom + renderText(draws, "${invoice.channel} · ${invoice.orderCount} nota", MARGIN, customerBottom, 450, 23f, color = muted) + 10f
        val statusBottom = infoBottom + renderText(draws, invoice.status, MARGIN, infoBottom, 450, 23f, color = blue)

        val totalsLeft = 570f
        var totalY = lowerTop
        fun totalRow(label: String, value: String) {
            val h1 = renderText(draws, label, totalsLeft, totalY, 180, 24f)
            val h2 = renderText(draws, value, 770f, totalY, 246, 24f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
            totalY += maxOf(h1, h2) + 20f
        }
        totalRow("Subtotal", if (invoice.priced) invoice.total.renderMoney(moneyFormat) else "Menunggu harga")
        totalRow("Sudah dibayar", invoice.paid.renderMoney(moneyFormat))
        // The box's bottom is known only after the due texts are measured. Recording the list
        // index first lets renderBox slot the box in ahead of them.
        val totalStart = draws.size
        val totalBoxTop = totalY
        val dueH = renderText(draws, "Sisa tagihan", totalsLeft + 20f, totalY + 18f, 160, 23f, true)
        val dueValue = if (invoice.priced) invoice.outstanding.renderMoney(moneyFormat) else "Menunggu harga"
        val dueHeight = renderText(draws, dueValue, 770f, totalY + 16f, 226, 30f, true, align = Layout.Alignment.ALIGN_OPPOSITE)
        // The box height covers the taller of the label (18-pixel offset) and the value (16-pixel
        // offset), plus 18 pixels of bottom padding.
        totalY += maxOf(dueH + 18f, dueHeight + 16f) + 18f
        // Inserted before the due texts so the box is drawn underneath them.
        renderBox(draws, totalsLeft, totalBoxTop, right, totalY, orange, at = totalStart)
        // The payment section starts 42 pixels below whichever lower-half column ends lower.
        y = maxOf(statusBottom, totalY) + 42f

        renderRule(draws, y, MARGIN, 514f)
        y += 24f
        y += renderText(draws, "Pesan / informasi pembayaran", MARGIN, y, textWidth, 25f, true, accent) + 14f
        y += renderText(
            draws,
            "Silakan transfer ke salah satu rekening berikut:",
            MARGIN,
            y,
            textWidth,
            24f
        ) + 20f
        val bankTop = y
        var bankHeight = 0f
        // Each account is destructured into bank and number. Index 0 sits at the left margin and
        // every other index at the totals column. bankHeight tracks the tallest name-plus-number
        // block, so the next text clears all columns.
        InvoicePaymentDetails.accounts.forEachIndexed { index, (bank, number) ->
            val leftX = if (index == 0) MARGIN else totalsLeft
            val nameHeight = renderText(draws, bank, leftX, bankTop, 446, 23f, true, blue)
            val numberHeight = renderText(draws, number, leftX, bankTop + nameHeight + 8f, 446, 34f, true)
            bankHeight = maxOf(bankHeight, nameHeight + 8f + numberHeight)
        }
        y = bankTop + bankHeight + 20f
        y += renderText(draws, "An. ${InvoicePaymentDetails.ACCOUNT_HOLDER}", MARGIN, y, textWidth, 26f, true) + 14f
        y += renderText(
            draws,
            "Cantumkan nama pelanggan atau nomor invoice pada berita transfer.",
            MARGIN,
            y,
            textWidth,
            22f,
            color = muted
        ) + 30f
        y += renderText(
            draws,
            "Terima kasih atas kepercayaan Anda.",
            MARGIN,
            y,
            textWidth,
            23f,
            color = blue
        )

        // Height is the content bottom plus 260, never less than MIN_HEIGHT. For example, y = 1000
        // gives 1260 and is raised to 1528, while y = 2000.3 gives ceil(2260.3) = 2261.
        val height = maxOf(MIN_HEIGHT, ceil(y + 260f).toInt())
        require(height <= MAX_HEIGHT) {
            "Invoice terlalu panjang untuk satu gambar."
        }
        // The bitmap is allocated only after all layout checks pass.
        val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.cornerArt()
        // Translating to (WIDTH, height) and rotating 180° maps each point (x, y) to (WIDTH - x,
        // height - y). This repeats the top-left art, upside down, in the bottom-right corner.
        canvas.withSave {
            translate(WIDTH.toFloat(), height.toFloat())
            withSave { rotate(180f, 0f, 0f); cornerArt() }
        }
        // The corner art is drawn first, so the queued content paints over it.
        draws.forEach { it(canvas) }
        return bitmap
    }

    private fun BigDecimal.renderMoney(currency: NumberFormat) = "Rp ${currency.format(this)}"

    /**
     * A formatter is built on each call. The "MMM" pattern gives the locale's short month name.
     */
    private fun LocalDate.renderDate(locale: Locale): String =
        format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))

    /**
     * Failing here happens during layout, before the bitmap is allocated, and the message is
     * reported to the caller.
     */
    private fun checkHeight(bottom: Float) {
        require(bottom <= MAX_HEIGHT - 260) {
            "Invoice terlalu panjang untuk satu PNG. Simpan per nota atau ringkas catatan."
        }
    }

    /**
     * Measures the text with a StaticLayout wrapped to the given width, validates its bottom,
     * queues the draw, and returns the measured height. Callers add that height to their own y.
     */
    private fun renderText(
        draws: MutableList<Canvas.() -> Unit>,
        value: String,
        x: Float,
        top: Float,
        width: Int,
        size: Float = 24f,
        bold: Boolean = false,
        color: Int = ink,
        align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    ): Float {
        // Over-long text is rejected before layout.
        require(value.length <= 40_000) { "Catatan terlalu panjang untuk satu gambar invoice." }
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            this.color = color
        }
        // Padding is excluded and 5 pixels are added between lines, so the returned height is the
        // glyph lines plus that spacing.
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width)
            .setAlignment(align).setIncludePad(false).setLineSpacing(5f, 1f).build()
        checkHeight(top + layout.height)
        // The lambda keeps the measured layout, so the text is drawn exactly as it was measured.
        // Translating places the layout's origin at (x, top).
        draws += {
            withSave {
                translate(x, top)
                layout.draw(this)
            }
        }
        return layout.height.toFloat()
    }

    /**
     * Queues a horizontal line. The defaults span the full content width at 1.5 pixels.
     */
    private fun renderRule(draws: MutableList<Canvas.() -> Unit>, top: Float, left: Float = MARGIN, right: Float = WIDTH - MARGIN, width: Float = 1.5f) {
        draws += {
            drawLine(left, top, right, top, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = muted; strokeWidth = width
            })
        }
    }

    /**
     * With the default index the box is appended and covers earlier entries. An earlier index
     * places it under everything queued from that point on.
     */
    private fun renderBox(
        draws: MutableList<Canvas.() -> Unit>,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        color: Int,
        radius: Float = 18f,
        at: Int = draws.size
    ) {
        checkHeight(bottom)
        val rect = RectF(left, top, right, bottom)
        draws.add(at) {
            drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        }
    }

    /**
     * Fills two curved bands anchored at the canvas origin, blue under orange, and then adds two
     * small blue ovals. The coordinates are absolute, so callers move the art only by transforming
     * the canvas.
     */
    private fun Canvas.cornerArt() {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = blue
        drawPath(Path().apply {
            moveTo(0f, 0f); lineTo(535f, 0f); cubicTo(443f, 9f, 443f, 82f, 351f, 65f)
            cubicTo(275f, 46f, 328f, 161f, 208f, 143f); cubicTo(107f, 125f, 48f, 70f, 0f, 220f); close()
        }, paint)
        paint.color = orange
        drawPath(Path().apply {
            moveTo(0f, 0f); lineTo(480f, 0f); cubicTo(416f, 16f, 406f, 59f, 346f, 43f)
            cubicTo(257f, 22f, 301f, 134f, 207f, 119f); cubicTo(113f, 98f, 57f, 36f, 0f, 115f); close()
        }, paint)
        paint.color = blue
        // Only this oval is tilted, by -27° about (365, 96). withSave keeps the rotation from
        // affecting the second oval.
        withSave { rotate(-27f, 365f, 96f); drawOval(RectF(350f, 88f, 380f, 104f), paint) }
        drawOval(RectF(394f, 61f, 407f, 71f), paint)
    }

}
