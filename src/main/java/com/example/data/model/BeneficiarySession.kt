/*
 * Holds a beneficiary's identity, roles, tokens and authorized services, and works out from the
 * stored expiry time how many seconds are left, whether the session has expired and whether any
 * role grants admin.
 */
package com.example.data.model

data class BeneficiarySession(
    val sub: String,
    val username: String,
    val fullName: String,
    val role: String = "beneficiary",
    val keycloakRoles: List<String> = listOf("beneficiary"),
    val evaluationMinutes: Int = 30,
    val startTimeMillis: Long = System.currentTimeMillis(),
    val expiryTimeMillis: Long = System.currentTimeMillis() + evaluationMinutes * 60 * 1000L,
    val remainingMinutes: Int = 30,
    val authorizedServices: List<AuthorizedService> = emptyList(),
    val accessToken: String? = null,
    val idToken: String? = null,
    val refreshToken: String? = null,
    val isDemoSession: Boolean = false,
    val nonce: String? = null,
    val serverSessionId: String? = null,
    val deviceId: String? = null
) {
    /**
     * Whole seconds until expiry, rounded down and never below 0, so 2,500 ms left gives 2.
     */
    val remainingSeconds: Long
        get() = ((expiryTimeMillis - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)

    /**
     * Turns true once less than one full second remains.
     */
    val isExpired: Boolean
        get() = remainingSeconds <= 0L

    /**
     * Role names match case-insensitively, so "ADMIN" counts.
     */
    val isAdmin: Boolean
        get() = keycloakRoles.any { it.equals("admin", ignoreCase = true) || it.equals("avelyq-admin", ignoreCase = true) }
}
