/*
 * Drives the retail, general and payments pages of the running app in a Robolectric window, then
 * checks both the text on screen and the book that PageSession reads back for the owner. The
 * helpers allocate, sellRetail and sellGeneral fill each form by test tag in the order the form
 * expects. Each test calls session.open first to reach its page, and only then uses these helpers.
 * Results are waited for with await or awaitIn rather than asserted at once, because saves finish
 * after the tap returns.
 */
package com.normeno.finance

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.Sale
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The RETAIL, GENERAL and PAYMENTS pages through MainActivity against the stand-in's demo book: of
 * the 90 bundles harvested on 3 August, 80 went to Rahmat, 5 to retail and 0,2 weighed, so 4,8 are
 * still free; the page opens on today.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class SalesPagesTest {
    /**
     * As the JUnit rule, PageSession gives each test a fresh session, and compose is taken from it
     * so both drive the same test host.
     */
    @get:Rule
    val session = PageSession()
    private val compose = session.compose

    /**
     * Adds a retail allocation of the typed bundle count for the shown date. A count above the
     * free stock is refused instead of saved, as retailRefusesMoreThanTheFreeStock checks.
     */
    private fun allocate(bundles: String) {
        session.tap("retail_new")
        session.type("retail_bundles", bundles)
        session.tap("retail_save")
    }

    private fun sellRetail(buyer: String, bundles: String) {
        // The allocation's save lands first: until then the buttons are off.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Tambah pembeli") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The button is found by its text and clicked through its semantics action, only after the
        // wait above has seen it enabled.
        compose.onNodeWithText("Tambah pembeli").performSemanticsAction(SemanticsActions.OnClick)
        session.type("buyer_name", buyer)
        session.type("buyer_bundles", bundles)
        // The price is per kg, so with 15 kg a bundle one bundle costs 15 × 21.000 = Rp 315.000,
        // the figure the tests expect.
        session.type("buyer_price", "21000")
        // Marking the sale paid at entry stores it as Lunas, which the first test asserts.
        session.tap("buyer_status_paid")
        session.tap("buyer_save")
    }

    /**
     * Records a general sale weighed as kg plus ons at 22000 a kg, so kg 3 and ons 5 give 3,5 kg
     * and Rp 77.000. The ons value must stay below 10.
     */
    private fun sellGeneral(buyer: String, kg: String, ons: String) {
        session.tap("general_new")
        session.type("general_name", buyer)
        session.type("general_kg", kg)
        session.type("general_ons", ons)
        session.type("general_price", "22000")
        session.tap("general_save")
    }

    /** An unpaid general sale of 2 kg to [customer] today, at [price] a kg. */
    private fun unpaidSale(id: String, customer: String, price: String) =
        Sale(id, LocalDate.now(), customer, BigDecimal("0.1333"), BigDecimal(price), status = "Belum Lunas", quantity = BigDecimal("2"), unit = "KG", buyerType = "GENERAL")

    @Test
    fun ownerAllocatesRetailEggsAndSellsToABuyer() {
        session.open("retail")
        // This is the demo book's free stock before any allocation on this date.
        session.awaitIn("retail_available", "4,8 ikat")
        compose.onNodeWithText("Belum ada penjualan eceran pada tanggal ini.").assertExists()
        allocate("3")
        // Allocating 3 of the 4,8 leaves 1,8 free, and waiting for that figure also ensures the
        // save landed before selling.
        session.awaitIn("retail_available", "1,8 ikat")
        sellRetail("Bu Ani", "2")
        // 2 bundles of 15 kg at Rp 21.000, paid: 1 bundle of the 3 is left.
        session.await(hasText("Bu Ani · Rp 630.000"))
        session.await(hasText("1 ikat"))
        // single fails if the buyer is stored twice or not at all, so this proves the sale was
        // written exactly once.
        val sale = session.ownerBook().sales.single { it.customer == "Bu Ani" }
        assertEquals("Lunas", sale.status)
    }

    @Test
    fun generalSaleIsWeighedInKgAndOns() {
        session.open("general")
        sellGeneral("Pak Budi", "3", "5")
        // 3,5 kg at Rp 22.000 a kg gives Rp 77.000.
        session.await(hasText("Pak Budi · Rp 77.000"))
        session.await(hasText("3,5 kg"))
        val sale = session.ownerBook().sales.single { it.customer == "Pak Budi" }
        // compareTo is used rather than equals, because BigDecimal equals also compares scale, so
        // 3.5 and 3.50 would differ.
        assertEquals(0, BigDecimal("3.5").compareTo(sale.quantity))
        assertEquals("GENERAL", sale.buyerType)
    }

    @Test
    fun saleMarkedPaidShowsInCashIn() {
        // The unpaid sale is put into the book before the app opens, so the payments page lists it
        // under the tag sale_g9.
        session.seed { it.copy(sales = it.sales + unpaidSale("g9", "Bu Rina", "20000")) }
        session.open("payments")
        session.tap("sale_g9")
        session.tap("sale_status_paid")
        session.tap("sale_save")
        // Waiting on the row itself means the new status was saved and shown before the test
        // leaves the page.
        session.await(hasTestTag("sale_g9") and hasText("Lunas"))
        session.go("overview")
        // The week's cash in holds only this payment of 2 kg at Rp 20.000.
        session.awaitIn("period_total_2", "40 rb")
        // Marking the sale paid adds a cash-in entry whose id starts with the sale id, and single
        // proves no second entry was made.
        assertEquals("Pembayaran Bu Rina", session.ownerBook().cashIn.single { it.id.startsWith("sale-payment:g9:") }.description)
    }

    @Test
    fun employeeSellsRetailAndGenerallyAndTheOwnersDataStays() {
        val sari = Employee("e1", "Sari", salaries = listOf(EmployeeSalary(LocalDate.now(), BigDecimal("3000000"))))
        // Sari gets a salary so the book holds wages that the employee's session must not alter.
        session.seed { it.copy(employment = it.employment.copy(employees = listOf(sari))) }
        // Logs in as the employee account rather than the owner.
        session.open("retail", "kasir", "kasir123")
        allocate("1")
        sellRetail("Bu Ani", "1")
        // 1 bundle × 15 kg × Rp 21.000 gives Rp 315.000.
        session.await(hasText("Bu Ani · Rp 315.000"))
        session.go("general")
        sellGeneral("Pak Budi", "2", "0")
        // 2 kg and 0 ons at Rp 22.000 a kg gives Rp 44.000.
        session.await(hasText("Pak Budi · Rp 44.000"))
        // The owner's Bakul sale is not the employee's to change; the wages are not the employee's to keep.
        session.go("payments")
        // s1 may lie below the visible part of the list, so the list is scrolled to it before the
        // tap.
        compose.onNodeWithTag("payments_list").performScrollToNode(hasTestTag("sale_s1"))
        session.tap("sale_s1")
        compose.onNodeWithTag("sale_save").assertIsNotEnabled()
        // Closes the dialog without saving anything.
        compose.onNodeWithText("Batal").performClick()
        session.go("employees")
        // For this user the button to add an employee is not shown at all.
        compose.onNodeWithTag("employee_add").assertDoesNotExist()
        val book = session.ownerBook()
        // The book's first three sales keep their ids and order, so the employee's new sales
        // replaced none of them.
        assertEquals(listOf("s1", "s2", "s3"), book.sales.map { it.id }.take(3))
        // The retail sale carries a retailAllocationId, which ties it to the allocation made
        // earlier in this test.
        assertTrue(book.sales.any { it.customer == "Bu Ani" && it.retailAllocationId != null } && book.sales.any { it.customer == "Pak Budi" })
        assertEquals(listOf(sari), book.employment.employees)
        assertEquals(listOf("o1"), book.cashOut.map { it.id })
    }

    @Test
    fun retailRefusesMoreThanTheFreeStock() {
        session.open("retail")
        // 6 bundles exceed the 4,8 that are free, so the allocation is refused.
        allocate("6")
        session.awaitIn("retail_error", "Pembagian melebihi stok tersedia, termasuk sisa hari sebelumnya.")
        // The count stays at 1, so the refused allocation was never stored.
        assertEquals(1, session.ownerBook().retailAllocations.size)
    }

    @Test
    fun generalRefusesTenOns() {
        session.open("general")
        // 10 ons would equal 1 kg, so the form refuses the value instead of carrying it over into
        // the kg field.
        sellGeneral("Pak Budi", "3", "10")
        session.awaitIn("general_error", "Ons harus kurang dari 10. Masukkan 10 ons sebagai 1 kg.")
    }

    @Test
    fun paymentsRefuseAnUnpricedSaleAsPaid() {
        // A price of 0 leaves the sale unpriced.
        session.seed { it.copy(sales = it.sales + unpaidSale("g9", "Bu Rina", "0")) }
        session.open("payments")
        session.tap("sale_g9")
        session.tap("sale_status_paid")
        session.tap("sale_save")
        // The change to Lunas is refused with this error, so the sale stays unpaid.
        session.awaitIn("sale_error", "Lengkapi harga telur biasa dan cream sebelum memilih Lunas.")
    }
}
