/*
 * Lifecycle phases of the update flow, from idle through installation.
 */
package com.normeno.finance.update

enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, INSTALLING, ERROR, UNSUPPORTED }
