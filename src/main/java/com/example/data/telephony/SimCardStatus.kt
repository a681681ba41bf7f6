/*
 * Holds SIM readiness, a readable status message and the carrier name.
 */
package com.example.data.telephony

data class SimCardStatus(
    val isReady: Boolean,
    val description: String,
    val carrier: String
)
