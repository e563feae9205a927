package com.normeno.finance.domain

/**
 * Settlement bank accounts shown for invoice payment.
 */
object InvoicePaymentDetails {
    /**
     * Const value is inlined at use sites; changing it requires recompiling callers.
     */
    const val ACCOUNT_HOLDER = "RINA PRATAMA"

    /** bank label to account number */
    val accounts: List<Pair<String, String>> = listOf(
        "BCA" to "1234567890",
        "BNI" to "0987654321",
    )
}
