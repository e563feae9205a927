/*
 * Gathers all of one farm's records into a single value: settings, sales, cash in and out, feed
 * purchases, production, debts, harvests, retail allocations, feeding and employment; every part
 * has an empty default, so a new book starts with no records.
 */
package com.normeno.finance.domain

data class FinanceBook(
    val settings: FinanceSettings = FinanceSettings(),
    val sales: List<Sale> = emptyList(),
    val cashIn: List<CashEntry> = emptyList(),
    val cashOut: List<CashEntry> = emptyList(),
    val feedPurchases: List<FeedPurchase> = emptyList(),
    val productions: List<Production> = emptyList(),
    val debts: List<Debt> = emptyList(),
    val dailyHarvests: List<DailyHarvest> = emptyList(),
    val retailAllocations: List<RetailAllocation> = emptyList(),
    val feeding: FeedingBook = FeedingBook(),
    val employment: EmploymentBook = EmploymentBook(),
)
