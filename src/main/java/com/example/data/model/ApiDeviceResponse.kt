/*
 * Describes a device; only the READY state counts as available for a session, and UNKNOWN is the
 * default.
 */
package com.example.data.model

data class ApiDeviceResponse(
    val id: String,
    val label: String? = null,
    val state: DeviceState = DeviceState.UNKNOWN,
) {
    fun isAvailableForSession(): Boolean = state == DeviceState.READY
}
