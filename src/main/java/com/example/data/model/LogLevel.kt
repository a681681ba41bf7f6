/*
 * Four log level constants, whose declaration order fixes each one's ordinal and compareTo result.
 */
package com.example.data.model

enum class LogLevel {
    INFO, WARN, ACTION, SECURITY
}
