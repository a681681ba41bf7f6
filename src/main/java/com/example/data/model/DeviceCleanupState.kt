/*
 * Snapshot of one device cleanup: lock and fail-closed flags, identifiers, the displayed status,
 * the parsed cleanup state, the device state, messages and a retry count.
 */
package com.example.data.model

data class DeviceCleanupState(
    val isLocked: Boolean = false,
    val cleanupId: String? = null,
    val sessionId: String? = null,
    val deviceId: String? = null,
    val status: CleanupStatus = CleanupStatus.QUEUED,
    val cleanupState: CleanupState = CleanupState.QUEUED,
    val deviceState: DeviceState? = null,
    val message: String = "Préparation du nettoyage sécurisé...",
    val backendMessage: String? = null,
    val endSessionPending: Boolean = false,
    val detailCode: String? = null,
    val failClosed: Boolean = false,
    val retryCount: Int = 0
)
