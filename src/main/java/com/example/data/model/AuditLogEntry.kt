/*
 * One audit log record; its timestamp defaults to construction time in epoch milliseconds.
 */
package com.example.data.model

data class AuditLogEntry(
    val id: String,
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel,
    val category: String,
    val summary: String,
)
