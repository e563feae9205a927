/*
 * Holds a signed-in user's identity and role, with a derived owner check and display label.
 */
package com.normeno.finance.domain

data class AppUser(
    val username: String,
    val name: String,
    val role: AccessRole,
    val title: String? = null,
) {
    val isOwner: Boolean get() = role == AccessRole.OWNER
    val roleLabel: String get() = title ?: if (isOwner) "Owner" else "Karyawan"
    /**
     * Employees may manage only sales that have a retail allocation or the GENERAL buyer type.
     */
    fun canManage(sale: Sale): Boolean =
        isOwner || sale.retailAllocationId != null || sale.buyerType == "GENERAL"
}
