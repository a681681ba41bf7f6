/*
 * Holds only the device id used when asking for a new session.
 */
package com.example.data.model

data class ApiSessionCreateRequest(val deviceId: String)
