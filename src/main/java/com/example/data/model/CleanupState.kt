/*
 * Parses a cleanup state string into a fixed set of states and marks which are terminal.
 */
package com.example.data.model

enum class CleanupState(
    val raw: String,
    val isTerminal: Boolean
) {
    QUEUED("QUEUED", false),
    RUNNING("RUNNING", false),
    VERIFYING("VERIFYING", false),
    SUCCEEDED("SUCCEEDED", true),
    FAILED("FAILED", true),
    UNKNOWN("UNKNOWN", true);

    companion object {
        fun fromString(value: String?): CleanupState {
            if (value == null) return UNKNOWN
            // Input is trimmed and matched ignoring case, so " running " gives RUNNING; null or
            // unmatched text gives UNKNOWN, which counts as terminal.
            return entries.find {
                it.raw.equals(value.trim(), ignoreCase = true)
            } ?: UNKNOWN
        }
    }
}
