/*
 * Checks that BookJson.encode followed by decode gives back a FinanceBook equal to the input. It
 * does this first for the SourceData demo book with its 19 sales, then for a SmallBook copy
 * extended with a feed mix, an active and an inactive coop, a retail allocation, coop production,
 * a saved farm HDP count and an employee on a daily salary.
 */
package com.normeno.finance.domain

import com.normeno.finance.data.BookJson
import com.normeno.finance.domain.SmallBook.MAR4
import com.normeno.finance.domain.SmallBook.d
import org.junit.Assert.assertEquals
import org.junit.Test

class BookJsonTest {
    @Test
    fun demoBookSurvivesEncodeAndDecode() {
        val demo = SourceData.book()
        assertEquals(19, demo.sales.size)
        assertEquals(demo, BookJson.decode(BookJson.encode(demo)))
    }

    @Test
    fun coopRecordsHarvestsAndStaffSurviveEncodeAndDecode() {
        val mix = FeedMix("m1", MAR4, d("1"), d("5000"), d("8000"), d("3000"), d("30000"))
        val coops = SmallBook.book().copy(
            feeding = SmallBook.book().feeding.copy(mixes = listOf(mix), coops = listOf(FeedCoop("AA"), FeedCoop("AB", false))),
            retailAllocations = listOf(RetailAllocation("r1", MAR4, d("2"), "REGULAR")),
        )
        val performed = CoopPerformanceCalculator.saveProduction(coops, MAR4, "AA", 1000, 900, d("54"), d("2"))
        // Each call takes the book from the previous step, so the final book holds every added
        // record at once.
        val staffed = EmployeeCosts.saveEmployee(
            FarmHdpCalculator.save(performed, MAR4, 4000, 3400),
            Employee("e1", "Eko", salaries = listOf(EmployeeSalary(MAR4, d("100000"), salaryType = EmployeeSalaryType.DAILY))),
        )
        assertEquals(staffed, BookJson.decode(BookJson.encode(staffed)))
    }
}
