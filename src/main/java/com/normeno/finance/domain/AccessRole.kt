/*
 * Lists the two access roles a signed-in user can hold.
 */
package com.normeno.finance.domain

enum class AccessRole { OWNER, EMPLOYEE }
