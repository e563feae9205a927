/*
 * Groups one customer's Sale list with bundle, paid and outstanding totals and an unpriced count.
 */
package com.normeno.finance.ui

import com.normeno.finance.domain.Sale
import java.math.BigDecimal

internal data class CustomerAccount(
    val name: String,
    val sales: List<Sale>,
    val bundles: BigDecimal,
    val paid: BigDecimal,
    val outstanding: BigDecimal,
    val unpriced: Int,
)
