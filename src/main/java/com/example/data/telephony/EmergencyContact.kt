/*
 * Holds one dialable number with its label, description and voice-call flag.
 */
package com.example.data.telephony

data class EmergencyContact(
    val number: String,
    val title: String,
    val description: String,
    val isVoice: Boolean = true
)
