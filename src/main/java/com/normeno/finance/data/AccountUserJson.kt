/*
 * Maps a server user JSON object to an AppUser.
 */
package com.normeno.finance.data

import com.normeno.finance.domain.AccessRole
import com.normeno.finance.domain.AppUser
import org.json.JSONObject

/**
 * A missing required field or an unknown role name throws; a missing, non-string or blank title
 * becomes null.
 */
fun JSONObject.accountUser() = AppUser(
    username = getString("username"),
    name = getString("name"),
    role = AccessRole.valueOf(getString("role")),
    title = (opt("title") as? String)?.takeIf { it.isNotBlank() },
)
