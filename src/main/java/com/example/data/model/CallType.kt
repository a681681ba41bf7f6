/*
 * Sorts dialed numbers into categories, each with a French label, a default permit flag and
 * whether it is voice-capable.
 */
package com.example.data.model

enum class CallType(val displayName: String, val isPermittedByDefault: Boolean, val isVoiceCapable: Boolean = true) {
    EMERGENCY_VOICE("Urgence vitale vocale (Gratuit)", true, isVoiceCapable = true),
    /**
     * The relay/SMS emergency entry is permitted but not voice-capable.
     */
    EMERGENCY_RELAY_SMS("Service d'urgence relais / SMS (114)", true, isVoiceCapable = false),
    FREEPHONE_GREEN("Numéro vert institutionnel (Gratuit)", true, isVoiceCapable = true),
    NATIONAL_LANDLINE("Ligne fixe métropolitaine", true, isVoiceCapable = true),
    NATIONAL_MOBILE("Téléphonie mobile française", true, isVoiceCapable = true),
    INSTITUTIONAL("Service public (Ameli, CAF, France Travail)", true, isVoiceCapable = true),
    /**
     * Surtaxed and international entries stay voice-capable yet are denied by default.
     */
    SURTAXED_BLOCKED("Numéro surtaxé (Bloqué par politique)", false, isVoiceCapable = true),
    INTERNATIONAL_BLOCKED("Appel international (Non autorisé)", false, isVoiceCapable = true),
    /**
     * Unrecognized numbers are neither permitted nor voice-capable.
     */
    UNKNOWN("Numéro non reconnu", false, isVoiceCapable = false)
}
