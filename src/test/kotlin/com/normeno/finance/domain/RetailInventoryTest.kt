/*
 * Checks RetailInventory.validate on a day with 10 bundles harvested and 6 set aside for retail.
 * Retail sales must fit their allocation, allocations and wholesale sales must fit the free stock,
 * and a retail sale must match its allocation's egg type and may not be dated before it. refusal()
 * runs validate, requires an IllegalArgumentException and returns its message.
 */
package com.normeno.finance.domain

import com.normeno.finance.domain.SmallBook.MAR4
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RetailInventoryTest {
    private val book = FinanceBook(
        dailyHarvests = listOf(DailyHarvest("h1", MAR4, d("10"))),
        retailAllocations = listOf(RetailAllocation("r1", MAR4, d("6"))),
    )

    private fun retailSale(bundles: String, eggType: String = "REGULAR") =
        Sale("e1", MAR4, "Eceran - Bu Dewi", d(bundles), d("21000"), retailAllocationId = "r1", eggType = eggType)

    private fun refusal(book: FinanceBook): String =
        assertThrows(IllegalArgumentException::class.java) { RetailInventory.validate(book, MAR4) }.message!!

    @Test
    fun retailSalesStayWithinTheirAllocation() {
        val sold = book.copy(sales = listOf(retailSale("4")))
        RetailInventory.validate(sold, MAR4)
        // Selling 4 of a 6-bundle allocation leaves 2 of it.
        assertAmount("2", RetailInventory.remaining(sold, sold.retailAllocations.single()))
        assertAmount("4", RetailInventory.freeStockThrough(sold, MAR4)) // 10 harvested − 6 allocated

        assertEquals("Pembagian eceran melebihi jatah 6 ikat.", refusal(book.copy(sales = listOf(retailSale("7")))))
    }

    @Test
    fun allocationsBeyondStockOrOfTheWrongEggTypeAreRefused() {
        assertEquals(
            "Pembagian melebihi stok tersedia, termasuk sisa hari sebelumnya.",
            refusal(book.copy(retailAllocations = listOf(RetailAllocation("r1", MAR4, d("12"))))),
        )
        // A wholesale sale also draws on the same free stock.
        val wholesale = Sale("s1", MAR4, "Rahmat", d("5"), d("20000"))
        // 5 wholesale bundles are more than the 4 left free after the allocation.
        refusal(book.copy(sales = listOf(wholesale)))
        assertEquals(
            "Jenis telur pembeli harus sesuai jatah eceran (Telur biasa).",
            refusal(book.copy(sales = listOf(retailSale("1", eggType = "CREAM")))),
        )
        // A retail sale dated the day before its allocation is refused.
        refusal(book.copy(sales = listOf(retailSale("1").copy(date = MAR4.minusDays(1)))))
    }
}
