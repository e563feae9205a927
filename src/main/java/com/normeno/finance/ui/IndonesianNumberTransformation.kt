/*
 * Shows a typed decimal draft with dot thousands separators while the stored text stays as typed,
 * and maps cursor offsets between the two forms in both directions.
 */
package com.normeno.finance.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Indonesian digit grouping while the user types (1234567,89 -> 1.234.567,89).
 * Display-only: the underlying text is left unchanged.
 */
object IndonesianNumberTransformation : VisualTransformation {
    /**
     * Accepts an optional sign, at least one digit and an optional comma with any number of
     * fraction digits, so "12," is still formatted. An empty field or text that already contains
     * dots is shown unchanged.
     */
    private val draft = Regex("[+-]?\\d+(?:,\\d*)?")

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        if (!draft.matches(raw)) return TransformedText(text, OffsetMapping.Identity)

        val signLength = if (raw.firstOrNull() == '+' || raw.firstOrNull() == '-') 1 else 0
        val commaIndex = raw.indexOf(',').takeIf { it >= 0 } ?: raw.length
        val offsets = IntArray(raw.length + 1)
        val builder = StringBuilder()
        // For "-1234567,8", signLength is 1 and commaIndex is 8, so dots go before index 2 (8-2=6)
        // and index 5 (8-5=3), giving "-1.234.567,8". The index > signLength check stops a dot
        // from being placed before the first digit.
        raw.forEachIndexed { index, char ->
            // Insert a thousands separator before every third digit of the integer part
            if (index > signLength && index < commaIndex && (commaIndex - index) % 3 == 0) {
                builder.append('.')
            }
            // Holds each raw character's position after the dots inserted before it, so the array
            // never decreases.
            offsets[index] = builder.length
            builder.append(char)
        }
        // The extra end entry maps a cursor placed after the last character to the end of the
        // display.
        offsets[raw.length] = builder.length
        val display = builder.toString()

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                offsets[offset.coerceIn(0, raw.length)]

            // Binary search for the smallest raw index whose display position is at or after the
            // offset. For "1.234" the offsets are [0,2,3,4,5], so display offsets 1 and 2, on
            // either side of the dot, both map to raw 1.
            override fun transformedToOriginal(offset: Int): Int {
                val transformedOffset = offset.coerceIn(0, display.length)
                var low = 0
                var high = raw.length
                while (low < high) {
                    val middle = (low + high) / 2
                    if (offsets[middle] < transformedOffset) low = middle + 1 else high = middle
                }
                return low
            }
        }
        return TransformedText(AnnotatedString(display), mapping)
    }
}
