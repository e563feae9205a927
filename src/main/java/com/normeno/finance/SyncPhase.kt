/*
 * Enumerates the six sync states a server connection can be in.
 */
package com.normeno.finance

enum class SyncPhase { CONNECTING, SYNCED, OFFLINE, CONFLICT, AUTH_REQUIRED, LOCAL }
