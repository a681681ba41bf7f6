/*
 * Carries an OIDC subject, whether it matched a known Keycloak id, and a status text.
 */
package com.example.data.auth

data class VerifiedOidcIdentity(
    val sub: String,
    val matchesKnownKeycloakId: Boolean,
    val statusDetail: String,
)
