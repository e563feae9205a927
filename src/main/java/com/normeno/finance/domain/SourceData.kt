/*
 * Supplies a fixed finance dataset: lists of cash categories, payment methods and accounts, an
 * empty issue list, and book(), which builds a FinanceBook of cash in, cash out, sales, feed
 * purchases, production records and debts from literal values. Every amount passes through d()
 * into a BigDecimal and every date through day() into a LocalDate, so a malformed literal fails
 * only when book() runs, not at compile time. The object keeps no mutable state. book() can be
 * called any number of times and in any order with the other members, and each call builds new
 * objects.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

/**
 * A Kotlin object, so there is one shared instance, and its list fields are created once when it
 * is first accessed.
 */
object SourceData {
    /**
     * A compile-time constant, so every use site gets the text inlined rather than a read of the
     * field.
     */
    const val sourceFilename = "Sistem_Keuangan_Peternakan_Contoh_BLANK.xlsx"
    /**
     * A SHA-256 digest written as 64 hex characters. Nothing here computes or compares it; it is
     * stored next to the filename as a fixed value.
     */
    const val sourceSha256 = "89400d931e8bf6f22c44fe11617d408b2f88748eaa8502d984c0fcd2a8920034"
    /**
     * Fixed in code rather than derived from the entries or the current clock, so it stays the
     * same however many entries fall in other months.
     */
    val preferredMonth: YearMonth = YearMonth.of(2026, 8)

    /**
     * Ten labels. Each cash-out entry's category ("Pakan", "Gaji", "Obat") appears here. The
     * cash-in entries use an empty category, which is not one of these labels, so a lookup by
     * exact string finds no match for them.
     */
    val cashCategories: List<String> = listOf(
        "Pakan",
        "Gaji",
        "Obat",
        "Listrik",
        "Solar",
        "Cicilan",
        "Renovasi",
        "Tabungan",
        "Owner",
        "Pendapatan Telur",
    )

    /**
     * Three labels. book() does not check entries against this list. Some cash-in entries hold
     * "cash " in lower case with a trailing space, so an exact-string match treats that as a
     * different method from "Cash".
     */
    val paymentMethods: List<String> = listOf(
        "Cash",
        "Transfer",
        "Tempo",
    )

    /**
     * Six labels. book() does not check account strings against this list. Every debt and the
     * Tempo feed purchase carry an empty account, which matches none of them.
     */
    val accounts: List<String> = listOf(
        "BCA Operasional",
        "BRI Operasional",
        "Mandiri Operasional",
        "BCA Margin",
        "Cash",
        "Lainnya",
    )

    /**
     * Always empty, so anything that reports import problems gets nothing for this dataset. Being
     * a val, it is the same instance on every access.
     */
    val issues: List<ImportIssue> = emptyList()

    /**
     * Builds the whole book from literals on each call, parsing every amount and date again. The
     * lists come from listOf, so the returned book holds read-only views that callers cannot add
     * to through the List type.
     */
    fun book(): FinanceBook {
        // Built with its default arguments only. Any value a computation reads from the settings,
        // such as the kg per bundle the sale totals need, comes from those defaults.
        val settings = FinanceSettings()
        // Money received. Every entry has an empty category and an empty status. The list is not
        // in date order: source-in-12 is dated a day before source-in-10 and source-in-11, so
        // anything that needs a timeline must sort by date itself. Descriptions keep trailing
        // spaces and mixed case exactly as written.
        val cashIn = listOf(
            CashEntry(id = "source-in-5", date = day("2026-07-23"), category = "", description = "Uang Eceran Hari Kamis", amount = d("2145000"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-6", date = day("2026-07-24"), category = "", description = "Pembayaran Rahmat Hari Rabu ", amount = d("27667000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-7", date = day("2026-07-24"), category = "", description = "Hendra Bayar hari Senin", amount = d("28050000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-8", date = day("2026-07-25"), category = "", description = "Eceran Hari sabtu ", amount = d("4082000"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-9", date = day("2026-07-25"), category = "", description = "Melati 75 ikat", amount = d("23287500"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-10", date = day("2026-07-27"), category = "", description = "Rahmat Hari Jumat - 88 ikat", amount = d("27720000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-11", date = day("2026-07-27"), category = "", description = "Dapat dari Hutang untuk Konsentrat", amount = d("15400000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-12", date = day("2026-07-26"), category = "", description = "eceran Hari minggu ", amount = d("4330000"), method = "cash ", account = "cash", status = ""),
            CashEntry(id = "source-in-13", date = day("2026-07-27"), category = "", description = "eceran hari senin", amount = d("1105000"), method = "cash ", account = "cash", status = ""),
            CashEntry(id = "source-in-34", date = day("2026-08-04"), category = "", description = "Saldo MyBca ", amount = d("29000000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-35", date = day("2026-08-04"), category = "", description = "Uang Eceran Hari Senin ", amount = d("630000"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-36", date = day("2026-08-04"), category = "", description = "Uang Hendra Hari Kamis 82ikat", amount = d("23904000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-37", date = day("2026-08-04"), category = "", description = "uang eceran hari selasa", amount = d("3890500"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-38", date = day("2026-08-04"), category = "", description = "Uang Rahmat Hari Ahad", amount = d("22800000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-39", date = day("2026-08-05"), category = "", description = "Uang Eceran Senin - Selasa", amount = d("4000000"), method = "Transfer", account = "BCA Operasional", status = ""),
            CashEntry(id = "source-in-40", date = day("2026-08-06"), category = "", description = "uang eceran rabo-kamis", amount = d("3359500"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-41", date = day("2026-08-07"), category = "", description = "uang eceran jumat", amount = d("691500"), method = "Cash", account = "Cash", status = ""),
            CashEntry(id = "source-in-42", date = day("2026-08-07"), category = "", description = "uang dari ani", amount = d("15500000"), method = "Cash", account = "Cash", status = ""),
        )
        // Category is set on every cash-out entry, and every status reads "Lunas".
        val cashOut = listOf(
            CashEntry(id = "source-out-5", date = day("2026-07-25"), category = "Pakan", description = "Beli Jagung 4.309kg (6.600)", amount = d("28439400"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-6", date = day("2026-07-26"), category = "Pakan", description = "Beli Konsentrat 36% - 30zak", amount = d("15000000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-7", date = day("2026-07-26"), category = "Pakan", description = "Pakan Pullet 15zak", amount = d("4875000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-8", date = day("2026-07-26"), category = "Pakan", description = "Owner ", amount = d("9267000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-9", date = day("2026-07-27"), category = "Pakan", description = "Beli Konsentrat 36% - 160zak", amount = d("70800000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-11", date = day("2026-08-04"), category = "Gaji", description = "Gaji Eko", amount = d("1200000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-12", date = day("2026-08-04"), category = "Pakan", description = "Beli Pakan Pullet Grower - Wijaya", amount = d("6660000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
            CashEntry(id = "source-out-13", date = day("2026-08-05"), category = "Obat", description = "Obat Lain Lain", amount = d("627000"), method = "Transfer", account = "BCA Operasional", status = "Lunas"),
        )
        // No line total is stored, only bundles and pricePerKg; the total follows from them and the
        // book's kg per bundle. The payment method and the Lunas or Belum Lunas status are separate
        // fields, so a Tempo sale can still be marked Lunas.
        val sales = listOf(
            Sale(id = "source-sale-5", date = day("2026-07-25"), customer = "Melati - Montong", bundles = d("75"), pricePerKg = d("20700"), method = "Cash", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-6", date = day("2026-07-24"), customer = "Rahmat - Bandar Telur", bundles = d("88"), pricePerKg = d("21000"), method = "Tempo", account = "BCA Operasional", status = "Lunas"),
            Sale(id = "source-sale-7", date = day("2026-07-23"), customer = "Hendra - Plumpang", bundles = d("82"), pricePerKg = d("21000"), method = "Tempo", account = "BRI Operasional", status = "Lunas"),
            Sale(id = "source-sale-8", date = day("2026-07-26"), customer = "Rahmat - Bandar Telur", bundles = d("85"), pricePerKg = d("20700"), method = "Tempo", account = "BCA Operasional", status = "Lunas"),
            Sale(id = "source-sale-11", date = day("2026-08-02"), customer = "Rahmat - Bandar Telur", bundles = d("80"), pricePerKg = d("19000"), method = "Tempo", account = "BCA Operasional", status = "Lunas"),
            Sale(id = "source-sale-12", date = day("2026-08-03"), customer = "Hendra - Plumpang", bundles = d("85"), pricePerKg = d("19100"), method = "Tempo", account = "BCA Operasional", status = "Belum Lunas"),
            Sale(id = "source-sale-13", date = day("2026-08-03"), customer = "Eceran - Bu Dewi ", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-14", date = day("2026-08-03"), customer = "Eceran - Sri Wahyuni ", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
            Sale(id = "source-sale-15", date = day("2026-08-03"), customer = "Eceran - Hari Senin", bundles = d("2"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-16", date = day("2026-08-04"), customer = "Eceran - yuk rina", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-17", date = day("2026-08-04"), customer = "Eceran - mbak sari", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-18", date = day("2026-08-04"), customer = "Eceran - joko", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-19", date = day("2026-08-04"), customer = "Eceran - agus", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
            Sale(id = "source-sale-20", date = day("2026-08-04"), customer = "Eceran - bayu ", bundles = d("1"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
            Sale(id = "source-sale-21", date = day("2026-08-04"), customer = "Eceran - Hari Selasa", bundles = d("7"), pricePerKg = d("21000"), method = "Cash", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-22", date = day("2026-08-05"), customer = "Eceran- darto", bundles = d("2"), pricePerKg = d("21000"), method = "Tempo", account = "Cash", status = "Lunas"),
            Sale(id = "source-sale-23", date = day("2026-08-06"), customer = "Eceran - agus", bundles = d("1"), pricePerKg = d("21500"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
            Sale(id = "source-sale-24", date = day("2026-08-06"), customer = "Eceran - joko", bundles = d("1"), pricePerKg = d("21500"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
            Sale(id = "source-sale-25", date = day("2026-08-06"), customer = "Eceran - Bu Dewi ", bundles = d("1"), pricePerKg = d("21500"), method = "Tempo", account = "Cash", status = "Belum Lunas"),
        )
        // The Tempo purchase has an empty account, unlike the Transfer ones. Units are kept as
        // given ("Kg", "kg", "Zak"), so unit matching by exact string is case-sensitive. quantity
        // × unitPrice gives the cost, for example 30 × 440000 = 13200000.
        val feedPurchases = listOf(
            FeedPurchase(id = "source-feed-5", date = day("2026-07-24"), name = "Jagung", quantity = d("4309"), unitPrice = d("6650"), supplier = "Toko Sejahtera", unit = "Kg", method = "Transfer", account = "BCA Operasional"),
            FeedPurchase(id = "source-feed-6", date = day("2026-07-26"), name = "Comfeed 36%", quantity = d("30"), unitPrice = d("440000"), supplier = "Tani Makmur", unit = "Zak", method = "Transfer", account = "BCA Operasional"),
            FeedPurchase(id = "source-feed-8", date = day("2026-08-03"), name = "Katul", quantity = d("2660"), unitPrice = d("5000"), supplier = "Fajar Sentosa", unit = "kg", method = "Tempo", account = ""),
            FeedPurchase(id = "source-feed-9", date = day("2026-08-04"), name = "Grower - Pullet", quantity = d("15"), unitPrice = d("440000"), supplier = "Toko Wijaya", unit = "Zak", method = "Transfer", account = "BCA Operasional"),
        )
        // Egg weight per egg follows from weightKg / eggs, for example 1440.45 / 23555 ≈ 0.0612 kg.
        // population, mortality and eggs are Int; the weights are BigDecimal.
        val productions = listOf(
            Production(id = "source-production-5", date = day("2026-08-03"), coop = "Keseluruhan", population = 25850, mortality = 0, eggs = 23555, weightKg = d("1440.45"), feedKg = d("2800"), notes = ""),
            Production(id = "source-production-6", date = day("2026-08-04"), coop = "Keseluruhan", population = 25747, mortality = 0, eggs = 23062, weightKg = d("1418.87"), feedKg = d("2800"), notes = ""),
            Production(id = "source-production-7", date = day("2026-08-05"), coop = "Keseluruhan", population = 25745, mortality = 0, eggs = 22980, weightKg = d("1413.03"), feedKg = d("2700"), notes = ""),
        )
        // The same source text "Belum Lunas" feeds DebtDirection.fromSource and
        // DebtStatus.fromSource. It is also kept raw in sourceStatus and repeated in notes after "
        // | Jenis sumber: ", so the original wording survives whatever the enums map it to. Where
        // dueDate is null, the unparsed due text is kept in notes under "Teks jatuh tempo sumber"
        // instead. The four amounts total 50000000 + 15000000 + 13120000 + 7000000 = 85120000.
        val debts = listOf(
            Debt(id = "source-debt-5", date = day("2026-07-20"), party = "Toko Melur/H. Darmo", direction = DebtDirection.fromSource("Belum Lunas"), amount = d("50000000"), status = DebtStatus.fromSource("Belum Lunas"), notes = "Ambil Pakan Macam Macam | Jenis sumber: Belum Lunas", dueDate = day("2026-08-10"), account = "", sourceStatus = "Belum Lunas"),
            Debt(id = "source-debt-6", date = day("2026-07-27"), party = "Wulan & Tabungan", direction = DebtDirection.fromSource("Belum Lunas"), amount = d("15000000"), status = DebtStatus.fromSource("Belum Lunas"), notes = "Tambahan Ambil pakan | Jenis sumber: Belum Lunas", dueDate = day("2026-08-30"), account = "", sourceStatus = "Belum Lunas"),
            Debt(id = "source-debt-7", date = day("2026-07-15"), party = "Kaji Ratna", direction = DebtDirection.fromSource("Belum Lunas"), amount = d("13120000"), status = DebtStatus.fromSource("Belum Lunas"), notes = "Ambil Pakan Pullter | Teks jatuh tempo sumber: 03/08.2026 | Jenis sumber: Belum Lunas", dueDate = null, account = "", sourceStatus = "Belum Lunas"),
            Debt(id = "source-debt-8", date = day("2026-07-30"), party = "Tabungan Fajar", direction = DebtDirection.fromSource("Belum Lunas"), amount = d("7000000"), status = DebtStatus.fromSource("Belum Lunas"), notes = "Tambahan Ambil pakan | Jenis sumber: Belum Lunas", dueDate = day("2024-08-15"), account = "", sourceStatus = "Belum Lunas"),
        )

        // Named arguments tie each list to its field, so reordering the constructor parameters
        // cannot silently swap sales with cash entries. The lists are cross-checkable only by
        // arithmetic, not by id. For example, the 75-bundle sale at 20700 per kg matches the
        // 23287500 cash-in only if a bundle weighs 15 kg: 75 × 15 × 20700 = 23287500.
        return FinanceBook(
            settings = settings,
            sales = sales,
            cashIn = cashIn,
            cashOut = cashOut,
            feedPurchases = feedPurchases,
            productions = productions,
            debts = debts,
        )
    }

    /**
     * BigDecimal(String) keeps the scale written in the text, so "2800" has scale 0 and "1440.45"
     * has scale 2. equals() between values of different scale is false even when compareTo()
     * returns 0, so compare amounts with compareTo. Text that is not a valid number throws
     * NumberFormatException.
     */
    private fun d(value: String): BigDecimal = BigDecimal(value)

    /**
     * LocalDate.parse uses the ISO yyyy-MM-dd format, so each literal needs a four-digit year and
     * two-digit month and day. Any other shape, or an impossible date, throws
     * DateTimeParseException when book() runs.
     */
    private fun day(value: String): LocalDate = LocalDate.parse(value)
}
