/*
 * Parses a device state string into a fixed set of states, recording whether each is available for
 * a session.
 */
package com.example.data.model

enum class DeviceState(
    val raw: String,
    val isAvailableForSession: Boolean
) {
    READY("READY", true),
    IN_USE("IN_USE", false),
    LOCKED("LOCKED", false),
    CLEANING("CLEANING", false),
    CLEANUP_FAILED("CLEANUP_FAILED", false),
    MAINTENANCE("MAINTENANCE", false),
    UNKNOWN("UNKNOWN", false);

    companion object {
        fun fromString(value: String?): DeviceState {
            if (value == null) return UNKNOWN
            // Input is trimmed and matched ignoring case, so "ready" gives READY, the only
            // available state; null or unmatched text yields UNKNOWN.
            return entries.find {
                it.raw.equals(value.trim(), ignoreCase = true)
            } ?: UNKNOWN
        }
    }
}
