/*
 * Snapshot of update-screen state. showBanner derives whether a banner appears from the release
 * and the phase.
 */
package com.normeno.finance.update

data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: AppRelease? = null,
    val downloadedBytes: Long = 0,
    val message: String = "",
    val automaticChecks: Boolean = true,
    val notificationsEnabled: Boolean = false,
    val installRequested: Boolean = false,
    val openRequest: Int = 0,
    val installationsAllowed: Boolean = false,
    val accessSetupSeen: Boolean = false
) {
    /**
     * IDLE, CHECKING, CURRENT and UNSUPPORTED hide the banner, and so does a null release in any
     * phase.
     */
    val showBanner get() = release != null && phase in setOf(
        UpdatePhase.AVAILABLE, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING,
        UpdatePhase.READY, UpdatePhase.INSTALLING, UpdatePhase.ERROR
    )
}
