/*
 * Groups session timing, call-restriction and access settings into one immutable value whose
 * defaults apply when a field is omitted.
 */
package com.example.data.model

/**
 * As a data class, it is changed through copy(); configuredDeviceId stays null unless given.
 */
data class SessionSettings(
    val defaultDurationMinutes: Int = 30,
    val inactivityTimeoutMinutes: Int = 3,
    val backgroundLockGraceSeconds: Int = 30,
    val blockSurtaxedNumbers: Boolean = true,
    val allowInternationalCalls: Boolean = false,
    val allowDemoMode: Boolean = true,
    val isMaintenanceConfigured: Boolean = false,
    val avelyqSessionsApiUrl: String = "https://sessions.lumaris.example",
    val configuredDeviceId: String? = null,
    // Allowed package names (Dialer or apps)
    val authorizedPackages: List<String> = listOf(
        "com.samsung.android.dialer", 
        "com.google.android.dialer",
        "com.android.chrome"
    ),
    val keycloakConfig: KeycloakConfig = KeycloakConfig()
)
