/*
 * Describes one cleanup record; every field but id may be absent, and state defaults to UNKNOWN
 * when not given.
 */
package com.example.data.model

data class ApiCleanupView(
    val id: String,
    val sessionId: String? = null,
    val deviceId: String? = null,
    val state: CleanupState = CleanupState.UNKNOWN,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val detailCode: String? = null,
)
