/*
 * Keeps employee payments and their cash-out entries in step inside a FinanceBook. Each cash entry
 * id is the prefix plus the payment id, which lets linkedPaymentId map an entry back to its
 * payment. save inserts or replaces the payment, runs EmployeeCosts.validate and writes the
 * matching cash entry. delete removes both the payment and its entry.
 */
package com.normeno.finance.domain

object EmployeeCashLedger {
    private const val PREFIX = "employee-payment:"

    /**
     * Gives "p1" for "employee-payment:p1", and null when the prefix is missing or nothing follows
     * it.
     */
    fun linkedPaymentId(cashId: String): String? =
        cashId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { it.isNotBlank() }

    fun save(book: FinanceBook, payment: EmployeePayment): FinanceBook {
        val nextEmployment = book.employment.copy(
            payments = book.employment.payments
                .let { payments -> if (payments.any { it.id == payment.id }) payments.map { if (it.id == payment.id) payment else it } else payments + payment }
        )
        EmployeeCosts.validate(nextEmployment)
        val employee = nextEmployment.employees.first { it.id == payment.employeeId }
        val cash = CashEntry("$PREFIX${payment.id}", payment.date, "Gaji", "Pembayaran upah ${employee.name}", payment.amount, status = "Lunas")
        return book.copy(
            cashOut = book.cashOut.filterNot { linkedPaymentId(it.id) == payment.id } + cash,
            employment = nextEmployment
        )
    }

    fun delete(book: FinanceBook, id: String): FinanceBook = book.copy(
        cashOut = book.cashOut.filterNot { linkedPaymentId(it.id) == id },
        employment = book.employment.copy(payments = book.employment.payments.filterNot { it.id == id })
    )
}
