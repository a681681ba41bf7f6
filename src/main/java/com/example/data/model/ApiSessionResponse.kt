/*
 * Describes a session; its state is a raw string, not an enum.
 */
package com.example.data.model

data class ApiSessionResponse(
    val id: String,
    val deviceId: String,
    val state: String,
    val startedAt: String? = null,
)
