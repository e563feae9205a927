/*
 * Checks parseNumber on Indonesian-style input, where a dot groups thousands and a comma marks
 * decimals, and surrounding spaces and a trailing comma are allowed. A single dot reads as
 * thousands before three digits ("1.500") and as a decimal point before one ("12.5"). Blank,
 * non-numeric, exponent, multi-comma and lone-comma text all give null.
 */
package com.normeno.finance.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigDecimal

class FormattingTest {
    @Test
    fun parseNumberReadsIndonesianDraftsAndRejectsOtherText() {
        assertEquals(BigDecimal("1234567.89"), parseNumber(" 1.234.567,89 "))
        assertEquals(BigDecimal("12.5"), parseNumber("12,5"))
        assertEquals(BigDecimal("12"), parseNumber("12,"))
        assertEquals(BigDecimal("1500"), parseNumber("1.500"))
        assertEquals(BigDecimal("12.5"), parseNumber("12.5"))
        assertEquals(BigDecimal("-3"), parseNumber("-3"))
        // Each input string is also the assertion message, so a failure names the string that
        // parsed.
        listOf("", "  ", "abc", "1,2,3", "1e5", ",").forEach { assertNull(it, parseNumber(it)) }
    }
}
