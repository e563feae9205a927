/*
 * Pairs a display label with a BigDecimal amount for recaps.
 */
package com.normeno.finance.domain

import java.math.BigDecimal

data class RecapAmount(val label: String, val amount: BigDecimal)
