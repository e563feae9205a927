/*
 * Converts a FinanceBook to and from version-1 JSON text. encode builds the tree with the obj and
 * array helpers, and each include flag can leave out one section or field. encode also writes
 * mirror rows: each daily harvest becomes a production row, and each fully priced sale with a
 * paidAmount becomes a receivable debt. decode reads productions and debts first so those mirrors
 * can rebuild daily harvests and missing sale payments, then drops the mirror rows from the
 * returned lists. Coop performance productions are written with zeroed fields, and their real
 * values are packed as nested JSON text inside notes.
 */
package com.normeno.finance.data

import com.normeno.finance.domain.CashEntry
import com.normeno.finance.domain.CoopHarvest
import com.normeno.finance.domain.DailyHarvest
import com.normeno.finance.domain.Debt
import com.normeno.finance.domain.DebtDirection
import com.normeno.finance.domain.DebtStatus
import com.normeno.finance.domain.Employee
import com.normeno.finance.domain.EmployeeAttendance
import com.normeno.finance.domain.EmployeeAttendanceStatus
import com.normeno.finance.domain.EmployeeDeduction
import com.normeno.finance.domain.EmployeePayment
import com.normeno.finance.domain.EmployeeSalary
import com.normeno.finance.domain.EmployeeSalaryType
import com.normeno.finance.domain.EmploymentBook
import com.normeno.finance.domain.FeedConsumption
import com.normeno.finance.domain.FeedCoop
import com.normeno.finance.domain.FeedDailyConsumption
import com.normeno.finance.domain.FeedIngredient
import com.normeno.finance.domain.FeedMix
import com.normeno.finance.domain.FeedPurchase
import com.normeno.finance.domain.FeedUnit
import com.normeno.finance.domain.FeedingBook
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.FinanceCalculator
import com.normeno.finance.domain.FinanceSettings
import com.normeno.finance.domain.Production
import com.normeno.finance.domain.RetailAllocation
import com.normeno.finance.domain.Sale
import com.normeno.finance.domain.defaultFeedCoops
import com.normeno.finance.domain.isCoopPerformance
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless, so every call works only on its arguments. Ids of real productions and debts must not
 * start with the mirror prefixes, because decode drops every row whose id starts with one.
 */
object BookJson {
  // Awalan payload kinerja kandang yang disimpan di catatan produksi.
  private const val performancePayloadPrefix = "coop-performance-v1:"
  /**
   * Id prefix for the production rows that mirror daily harvests, followed by the harvest id.
   */
  private const val harvestMirrorPrefix = "daily-harvest:"
  // Jejak tagihan hasil turunan penjualan telur, supaya sisa tetap bisa dipulihkan.
  private const val settlementMirrorPrefix = "sale-settlement:"

  // Flag include* memungkinkan bagian tertentu dibuang dari hasil; default
  // memuat semuanya.
  fun encode(
    book: FinanceBook,
    includeLocalFeeding: Boolean = true,
    includeEmployeeCosts: Boolean = true,
    includeEmployeeAttendance: Boolean = true,
    includeEmployeeSalaryTypes: Boolean = true,
    includeEmployeeDeductions: Boolean = true,
    includeCoopHarvestExtraKg: Boolean = true,
  ): String {
    // Perolehan harian juga dicerminkan sebagai baris produksi; decode
    // memakainya bila kolom dailyHarvests kosong.
    val productions = book.productions +
      book.dailyHarvests.map { harvest ->
        Production(
          id = "$harvestMirrorPrefix${harvest.id}",
          date = harvest.date,
          coop = "Perolehan harian",
          population = 0,
          mortality = 0,
          eggs = 0,
          weightKg = harvest.bundles.multiply(book.settings.kgPerBundle),
          feedKg = BigDecimal.ZERO,
          notes = "${harvest.bundles.toPlainString()} ikat" + if (harvest.notes.isBlank()) "" else " · ${harvest.notes}",
        )
      }
    // Penjualan yang sudah punya paidAmount dan harga lengkap ikut dicerminkan
    // sebagai piutang.
    val debts = book.debts + book.sales
      .filter { it.paidAmount != null && !FinanceCalculator.saleHasUnpricedItems(it, book.settings) }
      .map { sale ->
        val total = FinanceCalculator.saleTotal(sale, book.settings)
        // The recorded payment is capped at the sale total: with a total of 120000 and a
        // paidAmount of 150000, the mirror stores 120000 and gets PAID.
        val paid = sale.paidAmount!!.min(total)
        Debt(
          id = "$settlementMirrorPrefix${sale.id}",
          date = sale.date,
          party = sale.customer,
          direction = DebtDirection.RECEIVABLE,
          amount = total,
          paidAmount = paid,
          status =
            when {
              // The status comes from the capped amount: 120000 of 120000 gives PAID, 50000 gives
              // PARTIAL, and 0 gives OPEN.
              paid >= total -> DebtStatus.PAID
              paid > BigDecimal.ZERO -> DebtStatus.PARTIAL
              else -> DebtStatus.OPEN
            },
          notes = "Penjualan ${sale.bundles.toPlainString()} ikat",
          account = sale.account,
          sourceStatus = "Penjualan telur",
        )
      }
    // The core sections are always written; employment and feeding are added below only when their
    // flags allow it.
    val root =
      obj(
        "version" to 1,
        "settings" to
          obj(
            "farmName" to book.settings.farmName,
            "initialCashBalance" to book.settings.initialCashBalance,
            "kgPerBundle" to book.settings.kgPerBundle,
            "initialStockKg" to book.settings.initialStockKg,
          ),
        "sales" to
          array(book.sales) {
            // Every sale field except buyerType is written, and a null becomes an explicit JSON
            // null, so decode's has and isNull checks see the key.
            obj(
              "id" to it.id,
              "date" to it.date,
              "customer" to it.customer,
              "bundles" to it.bundles,
              "pricePerKg" to it.pricePerKg,
              "notes" to it.notes,
              "method" to it.method,
              "account" to it.account,
              "status" to it.status,
              "paidAmount" to it.paidAmount,
              "quantity" to it.quantity,
              "unit" to it.unit,
              "retailAllocationId" to it.retailAllocationId,
              "eggType" to it.eggType,
              "creamBundles" to it.creamBundles,
              "gacaranBundles" to it.gacaranBundles,
              "gacaranDeliveryDate" to it.gacaranDeliveryDate,
              "creamPricePerKg" to it.creamPricePerKg,
            ).also { json ->
              // buyerType hanya ditulis bila terisi.
              if (it.buyerType != null) json.put("buyerType", it.buyerType)
            }
          },
        "dailyHarvests" to
          array(book.dailyHarvests) {
            // A null wetan, kulon or per-side cream value is written as JSON null, and
            // optionalDecimal reads it back as null; a missing creamBundles is read as zero.
            obj(
              "id" to it.id, "date" to it.date, "bundles" to it.bundles, "notes" to it.notes,
              "wetanBundles" to it.wetanBundles, "kulonBundles" to it.kulonBundles,
              "creamBundles" to it.creamBundles,
              "wetanCreamBundles" to it.wetanCreamBundles, "kulonCreamBundles" to it.kulonCreamBundles,
            )
          },
        "retailAllocations" to
          array(book.retailAllocations) {
            obj("id" to it.id, "date" to it.date, "bundles" to it.bundles, "eggType" to it.eggType)
          },
      )
    // Data pegawai hanya ditulis bila includeEmployeeCosts.
    if (includeEmployeeCosts) {
      // When this block is left out, decode falls back to an empty EmploymentBook().
      root.put(
        "employment",
        obj(
          "employees" to
            array(book.employment.employees) { employee ->
              val employeeObj = obj(
                "id" to employee.id,
                "name" to employee.name,
                "position" to employee.position,
                "startedOn" to employee.startedOn,
                "notes" to employee.notes,
                "salaries" to
                  array(employee.salaries) {
                    // monthlySalary is always written, so files written without salary types can
                    // still be read.
                    val salaryObj = obj(
                      "effectiveFrom" to it.effectiveFrom,
                      "monthlySalary" to it.monthlySalary,
                      "active" to it.active,
                    )
                    // Without these two keys, decode reads the amount from monthlySalary and
                    // treats the type as MONTHLY.
                    if (includeEmployeeSalaryTypes) {
                      salaryObj.put("salaryType", it.salaryType.name)
                      salaryObj.put("salaryAmount", it.amount.toPlainString())
                    }
                    salaryObj
                  },
              )
              // If attendance is omitted, decode gives each employee an empty attendance list.
              if (includeEmployeeAttendance) {
                employeeObj.put(
                  "attendance",
                  array(employee.attendance) {
                    obj("date" to it.date, "status" to it.status.name, "countSalary" to it.countSalary, "notes" to it.notes)
                  },
                )
              }
              // If deductions are omitted, decode gives each employee an empty deduction list.
              if (includeEmployeeDeductions) {
                employeeObj.put(
                  "deductions",
                  array(employee.deductions) {
                    obj("id" to it.id, "date" to it.date, "amount" to it.amount, "reason" to it.reason)
                  },
                )
              }
              employeeObj
            },
          "payments" to
            array(book.employment.payments) {
              obj("id" to it.id, "employeeId" to it.employeeId, "date" to it.date, "amount" to it.amount, "notes" to it.notes)
            },
        ),
      )
    }
    // Blok pakan hanya ditulis bila includeLocalFeeding.
    if (includeLocalFeeding) {
      // When this block is left out, decode falls back to FeedingBook(), which also brings the
      // default coop list.
      root.put(
        "feeding",
        obj(
          "kgPerSack" to book.feeding.kgPerSack.toPlainString(),
          "coops" to array(book.feeding.coops) { obj("code" to it.code, "active" to it.active) },
          // extraKg hanya ditulis bila includeCoopHarvestExtraKg.
          "coopHarvests" to array(book.feeding.coopHarvests) {
            // With extraKg omitted, decode reads it as zero.
            obj(
              "id" to it.id, "date" to it.date, "coopCode" to it.coopCode,
              "bundles" to it.bundles, "pricePerKg" to it.pricePerKg,
            ).also { row ->
              if (includeCoopHarvestExtraKg) row.put("extraKg", it.extraKg.toPlainString())
            }
          },
          // Campuran pakan ditanam utuh di tiap baris.
          "dailyConsumptions" to
            array(book.feeding.dailyConsumptions) {
              // JSONObject.put returns the same object, so the nested mix is attached in place. A
              // null coopCode is written as JSON null and decodes back to null.
              obj(
                "id" to it.id, "date" to it.date, "sacks" to it.sacks,
                "coopCode" to it.coopCode,
              ).put(
                "mix",
                obj(
                  "id" to it.mix.id, "date" to it.mix.date, "batches" to it.mix.batches,
                  "cornPrice" to it.mix.cornPrice, "concentratePrice" to it.mix.concentratePrice,
                  "branPrice" to it.mix.branPrice, "premixCostPerBatch" to it.mix.premixCostPerBatch,
                ),
              )
            },
          "prices" to array(book.feeding.prices.entries.toList()) { obj("ingredient" to it.key.name, "pricePerKg" to it.value) },
          "consumptions" to
            array(book.feeding.consumptions) {
              obj(
                "id" to it.id, "date" to it.date, "ingredient" to it.ingredient.name,
                "quantity" to it.quantity, "unit" to it.unit.name, "pricePerKg" to it.pricePerKg,
                "kgPerSack" to it.kgPerSack,
              )
            },
          "populations" to array(book.feeding.populations.entries.toList()) { obj("date" to it.key, "population" to it.value) },
          "mixes" to
            array(book.feeding.mixes) {
              obj(
                "id" to it.id, "date" to it.date, "batches" to it.batches,
                "cornPrice" to it.cornPrice, "concentratePrice" to it.concentratePrice,
                "branPrice" to it.branPrice, "premixCostPerBatch" to it.premixCostPerBatch,
              )
            },
        ),
      )
    }
    // Cash in and cash out share one row shape, written by cash and read by readCash.
    root.put("cashIn", cash(book.cashIn))
    root.put("cashOut", cash(book.cashOut))
    root.put(
      "feedPurchases",
      array(book.feedPurchases) {
        obj(
          "id" to it.id,
          "date" to it.date,
          "name" to it.name,
          "quantity" to it.quantity,
          "unitPrice" to it.unitPrice,
          "notes" to it.notes,
          "supplier" to it.supplier,
          "unit" to it.unit,
          "method" to it.method,
          "account" to it.account,
        )
      },
    )
    // This list also contains the harvest mirror rows built above, and each row goes through
    // writeProduction.
    root.put("productions", array(productions) { writeProduction(it) })
    root.put(
      "debts",
      array(debts) {
        // Direction and status are written as enum names so that valueOf can read them back. This
        // list also contains the sale settlement mirrors.
        obj(
          "id" to it.id,
          "date" to it.date,
          "party" to it.party,
          "direction" to it.direction.name,
          "amount" to it.amount,
          "paidAmount" to it.paidAmount,
          "status" to it.status.name,
          "notes" to it.notes,
          "dueDate" to it.dueDate,
          "account" to it.account,
          "sourceStatus" to it.sourceStatus,
        )
      },
    )
    // Pretty-printed with an indent of two spaces.
    return root.toString(2)
  }

  /**
   * Reads in dependency order: settings, then productions and debts (needed by the harvest and
   * sale fallbacks), then sales, cash, employment, feed purchases and feeding. Missing required
   * keys, malformed numbers or dates, and unknown enum names throw instead of being skipped.
   */
  fun decode(text: String): FinanceBook {
    val root = JSONObject(text)
    // A missing version makes getInt throw; any value other than 1 fails the require with the
    // message shown.
    require(root.getInt("version") == 1) { "Versi cadangan tidak didukung." }
    val settingsRoot = root.getJSONObject("settings")
    // All four settings are required, and kgPerBundle is needed below to convert mirror weights
    // back into bundles.
    val settings = FinanceSettings(
      settingsRoot.getString("farmName"),
      settingsRoot.decimal("initialCashBalance"),
      settingsRoot.decimal("kgPerBundle"),
      settingsRoot.decimal("initialStockKg"),
    )
    // Harvest mirrors and packed coop performance rows are kept here; readProduction unpacks the
    // performance rows, and the mirrors are filtered out only when the book is built.
    val allProductions = root.list("productions") { readProduction(this) }
    // JSONObject.isNull is true for both an absent key and JSON null, so a missing paidAmount or
    // dueDate is read as null.
    val allDebts = root.list("debts") {
      Debt(
        id = getString("id"),
        date = date(),
        party = getString("party"),
        direction = DebtDirection.valueOf(getString("direction")),
        amount = decimal("amount"),
        paidAmount = if (isNull("paidAmount")) null else decimal("paidAmount"),
        status = DebtStatus.valueOf(getString("status")),
        notes = optString("notes"),
        dueDate = if (!isNull("dueDate")) LocalDate.parse(getString("dueDate")) else null,
        account = optString("account"),
        sourceStatus = optString("sourceStatus"),
      )
    }
    // Cermin piutang penjualan, dipakai memulihkan paidAmount penjualan yang
    // tidak membawa kolom itu.
    val legacySettlements = allDebts.filter { it.id.startsWith(settlementMirrorPrefix) }
      .associateBy { it.id.removePrefix(settlementMirrorPrefix) }
    // Kolom perolehan harian jadi sumber utama; bila tidak ada atau kosong,
    // dibaca dari cermin produksi, dengan jumlah ikat dipulihkan dari catatannya.
    val explicitHarvests = if (root.has("dailyHarvests")) {
      // Wetan, kulon and the per-side cream values stay null when absent; only creamBundles
      // defaults to zero.
      root.list("dailyHarvests") {
        DailyHarvest(
          id = getString("id"),
          date = date(),
          bundles = decimal("bundles"),
          notes = optString("notes"),
          wetanBundles = optionalDecimal("wetanBundles"),
          kulonBundles = optionalDecimal("kulonBundles"),
          creamBundles = optionalDecimal("creamBundles") ?: BigDecimal.ZERO,
          wetanCreamBundles = optionalDecimal("wetanCreamBundles"),
          kulonCreamBundles = optionalDecimal("kulonCreamBundles"),
        )
      }
    } else {
      emptyList()
    }
    // ifEmpty also covers a dailyHarvests key holding an empty array. Example: a mirror with
    // weightKg 60 and notes "12 ikat · pagi" gives 12 bundles and the note "pagi". When the count
    // can't be parsed, 60 / 5 kg per bundle gives 12.0000. Only the id, date, bundles and notes
    // come back from a mirror.
    val dailyHarvests = explicitHarvests.ifEmpty {
      allProductions
        .filter { it.id.startsWith(harvestMirrorPrefix) }
        .map {
          DailyHarvest(
            id = it.id.removePrefix(harvestMirrorPrefix),
            date = it.date,
            bundles = it.notes.substringBefore(" ikat").toBigDecimalOrNull()
              ?: it.weightKg.divide(settings.kgPerBundle, 4, RoundingMode.HALF_UP),
            notes = it.notes.substringAfter(" ikat · ", ""),
          )
        }
    }
    // An explicit paidAmount wins; otherwise the payment comes from the matching settlement
    // mirror, which is already capped at the sale total. The unit is upper-cased, so "ikat" is
    // stored as "IKAT".
    val sales = root.list("sales") {
      val saleId = getString("id")
      Sale(
        id = saleId,
        date = date(),
        customer = getString("customer"),
        bundles = decimal("bundles"),
        pricePerKg = decimal("pricePerKg"),
        notes = optString("notes"),
        method = optString("method"),
        account = optString("account"),
        status = optString("status"),
        paidAmount = if (has("paidAmount") && !isNull("paidAmount")) decimal("paidAmount") else legacySettlements[saleId]?.paidAmount,
        quantity = if (has("quantity") && !isNull("quantity")) decimal("quantity") else null,
        unit = optString("unit", "IKAT").uppercase(),
        retailAllocationId = if (has("retailAllocationId") && !isNull("retailAllocationId")) getString("retailAllocationId") else null,
        eggType = optString("eggType", "REGULAR"),
        creamBundles = optionalDecimal("creamBundles") ?: BigDecimal.ZERO,
        gacaranBundles = optionalDecimal("gacaranBundles") ?: BigDecimal.ZERO,
        gacaranDeliveryDate = if (has("gacaranDeliveryDate") && !isNull("gacaranDeliveryDate")) LocalDate.parse(getString("gacaranDeliveryDate")) else null,
        creamPricePerKg = optionalDecimal("creamPricePerKg"),
        // getString mengembalikan "null" untuk JSONObject.NULL, jadi isNull dicek dulu.
        buyerType = if (isNull("buyerType")) null else getString("buyerType"),
      )
    }
    // Both cash arrays are required; a missing key makes getJSONArray throw.
    val cashIn = root.list("cashIn") { readCash() }
    val cashOut = root.list("cashOut") { readCash() }
    // Blok employment opsional; bila tidak ada, dipakai EmploymentBook() kosong.
    val employment = root.optJSONObject("employment")?.let { em ->
      EmploymentBook(
        employees = em.list("employees") {
          // Kept as emp because the nested list lambdas rebind this to each salary, attendance or
          // deduction object.
          val emp = this
          Employee(
            id = emp.getString("id"),
            name = emp.getString("name"),
            position = emp.optString("position", "Kandang"),
            startedOn = if (emp.isNull("startedOn")) null else LocalDate.parse(emp.getString("startedOn")),
            notes = emp.optString("notes"),
            salaries = emp.list("salaries") {
              // The key choice follows encode's salary-type flag: a row with salaryType reads
              // salaryAmount, and a row without it reads monthlySalary as a MONTHLY salary.
              EmployeeSalary(
                effectiveFrom = LocalDate.parse(getString("effectiveFrom")),
                amount = decimal(if (has("salaryType")) "salaryAmount" else "monthlySalary"),
                active = getBoolean("active"),
                salaryType = EmployeeSalaryType.valueOf(optString("salaryType", "MONTHLY")),
              )
            },
            // Tanpa key "attendance", terbaca sebagai list kosong.
            attendance = if (emp.has("attendance")) {
              emp.list("attendance") {
                EmployeeAttendance(
                  date = date(),
                  status = EmployeeAttendanceStatus.valueOf(getString("status")),
                  countSalary = getBoolean("countSalary"),
                  notes = optString("notes"),
                )
              }
            } else emptyList(),
            // Tanpa key "deductions", terbaca sebagai list kosong.
            deductions = if (emp.has("deductions")) {
              emp.list("deductions") {
                EmployeeDeduction(
                  id = getString("id"),
                  date = date(),
                  amount = decimal("amount"),
                  reason = getString("reason"),
                )
              }
            } else emptyList(),
          )
        },
        payments = em.list("payments") {
          EmployeePayment(
            id = getString("id"),
            employeeId = getString("employeeId"),
            date = date(),
            amount = decimal("amount"),
            notes = optString("notes"),
          )
        },
      )
    } ?: EmploymentBook()
    // Feed purchases are required; a missing unit is read as "kg".
    val feedPurchases = root.list("feedPurchases") {
      FeedPurchase(
        getString("id"),
        date(),
        getString("name"),
        decimal("quantity"),
        decimal("unitPrice"),
        optString("notes"),
        supplier = optString("supplier"),
        unit = optString("unit", "kg"),
        method = optString("method"),
        account = optString("account"),
      )
    }
    // Blok feeding opsional; bila tidak ada, dipakai FeedingBook() kosong.
    val feeding = root.optJSONObject("feeding")?.let { f ->
      FeedingBook(
        prices = f.list("prices") { FeedIngredient.valueOf(getString("ingredient")) to decimal("pricePerKg") }.toMap(),
        kgPerSack = f.decimal("kgPerSack"),
        consumptions = f.list("consumptions") {
          FeedConsumption(
            id = getString("id"), date = date(), ingredient = FeedIngredient.valueOf(getString("ingredient")),
            quantity = decimal("quantity"), unit = FeedUnit.valueOf(getString("unit")),
            pricePerKg = decimal("pricePerKg"), kgPerSack = decimal("kgPerSack"),
          )
        },
        populations = f.list("populations") { date() to getInt("population") }.toMap(),
        // Field mixes opsional.
        mixes = if (f.has("mixes")) {
          f.list("mixes") {
            FeedMix(
              id = getString("id"), date = date(), batches = decimal("batches"),
              cornPrice = decimal("cornPrice"), concentratePrice = decimal("concentratePrice"),
              branPrice = decimal("branPrice"), premixCostPerBatch = decimal("premixCostPerBatch"),
            )
          }
        } else emptyList(),
        // Field dailyConsumptions opsional; coopCode di tiap baris boleh null.
        dailyConsumptions = if (f.has("dailyConsumptions")) {
          // Each row's mix is rebuilt from its own embedded copy, not looked up by id in the mixes
          // list.
          f.list("dailyConsumptions") {
            val mixJson = getJSONObject("mix")
            FeedDailyConsumption(
              id = getString("id"),
              date = date(),
              sacks = decimal("sacks"),
              mix = FeedMix(
                id = mixJson.getString("id"),
                date = mixJson.date(),
                batches = mixJson.decimal("batches"),
                cornPrice = mixJson.decimal("cornPrice"),
                concentratePrice = mixJson.decimal("concentratePrice"),
                branPrice = mixJson.decimal("branPrice"),
                premixCostPerBatch = mixJson.decimal("premixCostPerBatch"),
              ),
              coopCode = if (isNull("coopCode")) null else getString("coopCode"),
            )
          }
        } else emptyList(),
        // Tanpa "coops", dipakai daftar kandang bawaan.
        coops = if (f.has("coops")) {
          // The coop list is replaced as a whole when present, so an empty array gives no coops
          // rather than the default list.
          f.list("coops") { FeedCoop(getString("code"), getBoolean("active")) }
        } else defaultFeedCoops(),
        // Field coopHarvests opsional.
        coopHarvests = if (f.has("coopHarvests")) {
          f.list("coopHarvests") {
            CoopHarvest(
              id = getString("id"),
              date = date(),
              coopCode = getString("coopCode"),
              bundles = decimal("bundles"),
              pricePerKg = optionalDecimal("pricePerKg"),
              // extraKg opsional, bawaan nol.
              extraKg = optionalDecimal("extraKg") ?: BigDecimal.ZERO,
            )
          }
        } else emptyList(),
      )
    } ?: FeedingBook()
    // Removing the mirror rows here keeps a round trip from duplicating harvests as productions or
    // sales as debts.
    return FinanceBook(
      settings = settings,
      sales = sales,
      cashIn = cashIn,
      cashOut = cashOut,
      feedPurchases = feedPurchases,
      productions = allProductions.filterNot { it.id.startsWith(harvestMirrorPrefix) },
      // Cermin settlement dibuang; yang tersisa tagihan asli.
      debts = allDebts.filterNot { it.id.startsWith(settlementMirrorPrefix) },
      dailyHarvests = dailyHarvests,
      // Field opsional.
      retailAllocations = if (root.has("retailAllocations")) {
        root.list("retailAllocations") {
          RetailAllocation(
            id = getString("id"),
            date = date(),
            bundles = decimal("bundles"),
            eggType = optString("eggType", "REGULAR"),
          )
        }
      } else emptyList(),
      feeding = feeding,
      employment = employment,
    )
  }

  /**
   * For a coop performance row, the real fields are serialised into json first. Its text goes into
   * the notes of an outer row whose numbers are zero, with the prefix in front. Example:
   * population 500 and eggs 420 are written as zeros, with notes "coop-performance-v1:{...}". When
   * population is 0, the outer row carries the plain notes and no payload. id, date and coop are
   * added after the payload text has been taken, so they appear only on the outer row.
   */
  private fun writeProduction(row: Production): JSONObject {
    val json = obj(
      "population" to row.population,
      "mortality" to row.mortality,
      "eggs" to row.eggs,
      "weightKg" to row.weightKg,
      "feedKg" to row.feedKg,
      "notes" to row.notes,
    )
    // eggsEstimated is written only for coop performance rows, and only when true.
    if (row.isCoopPerformance() && row.eggsEstimated) {
      json.put("eggsEstimated", true)
    }
    val payloadJson = if (row.isCoopPerformance()) {
      obj(
        "population" to 0,
        "mortality" to 0,
        "eggs" to 0,
        "weightKg" to BigDecimal.ZERO,
        "feedKg" to BigDecimal.ZERO,
        "notes" to if (row.population == 0) row.notes else "$performancePayloadPrefix$json",
      )
    } else {
      json
    }
    // In the plain case this is json itself, so id, date and coop end up on that object.
    return payloadJson
      .put("id", row.id).put("date", row.date.toString()).put("coop", row.coop)
  }

  /**
   * id, date and coop always come from the outer row. Counts, weights and notes come from payload,
   * and eggsEstimated is false when absent.
   */
  private fun readProductionFrom(
    row: JSONObject,
    payload: JSONObject,
  ): Production {
    return Production(
      row.getString("id"),
      row.date(),
      row.getString("coop"),
      payload.getInt("population"),
      payload.getInt("mortality"),
      payload.getInt("eggs"),
      payload.decimal("weightKg"),
      payload.decimal("feedKg"),
      payload.optString("notes"),
      payload.optBoolean("eggsEstimated"),
    )
  }

  /**
   * The outer row is read as it stands; only a coop performance row whose notes start with the
   * prefix has its payload parsed. If the payload fails to parse or read, runCatching returns the
   * outer row with zero values and the prefixed notes.
   */
  private fun readProduction(row: JSONObject): Production {
    val outer = readProductionFrom(row, row)
    if (!outer.isCoopPerformance() || !outer.notes.startsWith(performancePayloadPrefix)) return outer
    return runCatching {
      readProductionFrom(
        row,
        JSONObject(outer.notes.removePrefix(performancePayloadPrefix)),
      )
    }.getOrDefault(outer)
  }

  /**
   * Reads the row shape written by cash. method, account and status default to empty strings when
   * missing.
   */
  private fun JSONObject.readCash() = CashEntry(
    getString("id"),
    date(),
    getString("category"),
    getString("description"),
    decimal("amount"),
    optString("method"),
    account = optString("account"),
    status = optString("status"),
  )

  private fun cash(entries: List<CashEntry>) = array(entries) {
    obj(
      "id" to it.id,
      "date" to it.date,
      "category" to it.category,
      "description" to it.description,
      "amount" to it.amount,
      "method" to it.method,
      "account" to it.account,
      "status" to it.status,
    )
  }

  /**
   * null becomes JSONObject.NULL so the key is still written. BigDecimal is written as plain text
   * without an exponent, so 1E+3 becomes "1000", and LocalDate is written in ISO form, which
   * decimal and date read back.
   */
  private fun obj(vararg values: Pair<String, Any?>): JSONObject {
    val json = JSONObject()
    values.forEach { (key, value) ->
      json.put(key, when (value) {
        null -> JSONObject.NULL
        is BigDecimal -> value.toPlainString()
        is LocalDate -> value.toString()
        else -> value
      })
    }
    return json
  }

  /**
   * Keeps the list order and builds one element per value with block.
   */
  private fun <T> array(
    values: List<T>,
    block: (T) -> JSONObject,
  ) = JSONArray().also { json -> values.forEach { json.put(block(it)) } }

  /**
   * The value must be numeric text, otherwise the BigDecimal constructor throws
   * NumberFormatException.
   */
  private fun JSONObject.decimal(key: String) = BigDecimal(getString(key))

  // Baca desimal opsional: null bila field tidak ada atau bernilai null.
  private fun JSONObject.optionalDecimal(key: String): BigDecimal? = if (has(key) && !isNull(key)) decimal(key) else null

  /**
   * Always reads the "date" key in ISO yyyy-MM-dd form.
   */
  private fun JSONObject.date() = LocalDate.parse(getString("date"))

  /**
   * Throws if an element is not a JSON object; the order is kept.
   */
  private fun <T> JSONArray.list(block: JSONObject.() -> T): List<T> = buildList {
    for (index in 0 until length()) add(getJSONObject(index).block())
  }

  /**
   * getJSONArray throws on a missing key, which is why optional sections are guarded with has
   * before this call.
   */
  private fun <T> JSONObject.list(
    key: String,
    block: JSONObject.() -> T,
  ): List<T> = getJSONArray(key).list(block)
}
