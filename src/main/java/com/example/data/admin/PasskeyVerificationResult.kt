/*
 * Outcomes of verifyPasskey: success with a message, lockout with seconds left, a miss with
 * attempts left and a delay flag, or no stored hash.
 */
package com.example.data.admin

sealed class PasskeyVerificationResult {
    data class Success(val message: String) : PasskeyVerificationResult()
    data class LockedOut(val remainingSeconds: Long) : PasskeyVerificationResult()
    data class Failed(val remainingAttempts: Int, val isProgressiveDelay: Boolean) : PasskeyVerificationResult()
    object NotInitialized : PasskeyVerificationResult() // Indique si le code n'a jamais été défini
}
