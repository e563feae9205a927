/*
 * Models one sale as an immutable value whose constructor throws IllegalArgumentException, through
 * require, for any unsupported buyer type, unit or egg type, for negative amounts, and for extras
 * that do not fit the order total. The getters below derive the extras total, the main quantity
 * and display labels from fields that have already passed these checks.
 */
package com.normeno.finance.domain

import java.math.BigDecimal
import java.time.LocalDate

data class Sale(
    val id: String,
    val date: LocalDate,
    val customer: String,
    val bundles: BigDecimal,
    val pricePerKg: BigDecimal,
    val notes: String = "",
    val method: String = "",
    val account: String = "",
    val status: String = "",
    val paidAmount: BigDecimal? = null,
    val quantity: BigDecimal? = null,
    val unit: String = "IKAT",
    val retailAllocationId: String? = null,
    val eggType: String = "REGULAR",
    val creamBundles: BigDecimal = BigDecimal.ZERO,
    val gacaranBundles: BigDecimal = BigDecimal.ZERO,
    val gacaranDeliveryDate: LocalDate? = null,
    val creamPricePerKg: BigDecimal? = null,
    val buyerType: String? = null
) {
    init {
        require(buyerType == null || buyerType == "GENERAL") { "Jenis pembeli tidak didukung." }
        // A GENERAL buyer may not also carry a retailAllocationId, which keeps the channel labels
        // apart.
        require(buyerType != "GENERAL" || retailAllocationId == null) { "Pembeli umum tidak memakai jatah eceran." }
        require(bundles >= BigDecimal.ZERO) { "Jumlah ikat tidak boleh negatif." }
        require(pricePerKg >= BigDecimal.ZERO) { "Harga jual tidak boleh negatif." }
        require(creamPricePerKg == null || creamPricePerKg >= BigDecimal.ZERO) { "Harga cream tidak boleh negatif." }
        // The scale is taken after stripping trailing zeros, so 1.50000 counts as scale 1, and the
        // upper bound is exclusive.
        require(creamPricePerKg == null || (creamPricePerKg.stripTrailingZeros().scale() <= 4 && creamPricePerKg < BigDecimal("10000000000000000"))) { "Harga cream maksimal 16 angka dan 4 angka desimal." }
        require(paidAmount == null || paidAmount >= BigDecimal.ZERO) { "Pembayaran tidak boleh negatif." }
        require(quantity == null || quantity >= BigDecimal.ZERO) { "Jumlah penjualan tidak boleh negatif." }
        require(unit in setOf("IKAT", "KG")) { "Satuan penjualan tidak didukung." }
        require(eggType in setOf("REGULAR", "CREAM")) { "Jenis telur tidak didukung." }
        require(creamBundles >= BigDecimal.ZERO && gacaranBundles >= BigDecimal.ZERO) { "Tambahan telur tidak boleh negatif." }
        // For example, bundles 5 with cream 2 and gacaran 3 passes, while gacaran 4 would fail.
        require((creamBundles + gacaranBundles) <= bundles) { "Tambahan telur melebihi total pesanan." }
        require(creamBundles.stripTrailingZeros().scale() <= 4 && gacaranBundles.stripTrailingZeros().scale() <= 4) { "Tambahan telur maksimal 4 angka desimal." }
        // A delivery date requires a positive gacaranBundles and may fall on or after the order
        // date.
        require(gacaranDeliveryDate == null || (gacaranBundles > BigDecimal.ZERO && !gacaranDeliveryDate.isBefore(date))) { "Tanggal pengiriman gacaran harus pada/setelah tanggal pesanan dan memiliki jumlah gacaran." }
        // Mixed orders counted in bundles: main quantity plus extras must make up the total
        if (unit == "IKAT" && quantity != null && (creamBundles + gacaranBundles).signum() > 0) {
            require(quantity.stripTrailingZeros().scale() <= 4) { "Jumlah utama maksimal 4 angka desimal untuk pesanan campuran." }
            // compareTo ignores scale, so quantity 3 plus cream 1.0 plus gacaran 1 matches bundles
            // 5.00.
            require((quantity + creamBundles + gacaranBundles).compareTo(bundles) == 0) { "Total pesanan harus sama dengan jumlah utama + cream + gacaran." }
        }
    }
    val eggLabel: String get() = if (eggType == "CREAM") "Telur cream" else "Telur biasa"
    val extraBundles: BigDecimal get() = creamBundles + gacaranBundles
    /**
     * Without an explicit quantity, bundles 5 with extras 2 gives 3.
     */
    val mainQuantity: BigDecimal get() = quantity ?: (bundles - extraBundles)
    /**
     * A retail allocation is checked first; GENERAL buyers cannot have one.
     */
    val channelLabel: String get() = when { retailAllocationId != null -> "Eceran"; buyerType == "GENERAL" -> "Umum"; else -> "Bakul" }
}
