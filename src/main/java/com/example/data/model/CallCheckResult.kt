/*
 * Holds one number check's verdict, category, normalized number and reason.
 */
package com.example.data.model

data class CallCheckResult(
    val allowed: Boolean,
    val type: CallType,
    val normalizedNumber: String,
    val reason: String,
    val isEmergency: Boolean = false,
    val isVoiceDirect: Boolean = true
)
