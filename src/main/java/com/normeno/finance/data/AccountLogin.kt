/*
 * Pairs a token-bearing connection with the user who logged in.
 */
package com.normeno.finance.data

import com.normeno.finance.domain.AppUser

data class AccountLogin(val connection: SyncConnection, val user: AppUser)
