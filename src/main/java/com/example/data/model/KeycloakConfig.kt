package com.example.data.model

// Keycloak authentication configuration
data class KeycloakConfig(
    val serverUrl: String = "https://sso.sampleorg.example",
    val realm: String = "sampleorg",
    val clientId: String = "sampleorg-mobile",
    val redirectUri: String = "org.sampleorg.mobile://oauth2redirect",
    val scope: String = "openid"
)
