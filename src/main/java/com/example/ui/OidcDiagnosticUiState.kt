/*
 * Models the diagnostic login as one of four states: idle, in progress, success carrying the
 * verified identity, or error carrying a display message.
 */
package com.example.ui

import com.example.data.auth.VerifiedOidcIdentity

sealed interface OidcDiagnosticUiState {
    data object Idle : OidcDiagnosticUiState
    data object Authenticating : OidcDiagnosticUiState
    data class Success(val identity: VerifiedOidcIdentity) : OidcDiagnosticUiState
    data class Error(val message: String) : OidcDiagnosticUiState
}
