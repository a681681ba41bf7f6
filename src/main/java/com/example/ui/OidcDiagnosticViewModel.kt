/*
 * Drives a diagnostic OIDC login for the UI. It builds the authorization URI, checks the redirect
 * deep link, and hands the code and state to OidcDiagnosticManager for verification in a
 * coroutine. Progress is published through one StateFlow that moves from Idle to Authenticating,
 * then to Success or Error. The expected order is prepareAuthorizationUri, then
 * handleOAuthRedirectUri when the browser returns. Each error branch, resetDiagnostic,
 * wipeAndClose and onCleared call wipeMemory on the manager, so its held data does not outlive the
 * attempt.
 */
package com.example.ui

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.auth.OidcDiagnosticManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OidcDiagnosticViewModel(
    private val diagnosticManager: OidcDiagnosticManager = OidcDiagnosticManager()
) : ViewModel() {
    /**
     * Private mutable backing flow; only this class writes states, while callers observe the
     * read-only uiState.
     */
    private val _uiState = MutableStateFlow<OidcDiagnosticUiState>(OidcDiagnosticUiState.Idle)
    val uiState: StateFlow<OidcDiagnosticUiState> = _uiState.asStateFlow()

    fun prepareAuthorizationUri(): Uri {
        // Sets Authenticating before returning the URI, so the UI shows progress while the browser
        // is open.
        _uiState.value = OidcDiagnosticUiState.Authenticating
        return Uri.parse(diagnosticManager.buildAuthorizationUrl())
    }

    /**
     * Traite le deep link de retour : en cas d'erreur ou de code absent, la mémoire du gestionnaire
     * est effacée ; sinon le code et le state sont transmis au gestionnaire pour vérification.
     */
    fun handleOAuthRedirectUri(uri: Uri) {
        if (uri.scheme != "org.avelyq.mobile" || uri.host != "oauth2redirect") return

        val error = uri.getQueryParameter("error")
        if (!error.isNullOrBlank()) {
            diagnosticManager.wipeMemory()
            val description = uri.getQueryParameter("error_description")
                ?.takeIf { it.isNotBlank() && it.length <= 160 }
            _uiState.value = OidcDiagnosticUiState.Error(
                description?.let { "Authentification refusée par Keycloak ($error) : $it" }
                    ?: "Authentification refusée par Keycloak ($error)."
            )
            return
        }

        val code = uri.getQueryParameter("code")
        // The state value is not checked here; a null value is passed on to the manager as is.
        val state = uri.getQueryParameter("state")
        if (code.isNullOrBlank()) {
            diagnosticManager.wipeMemory()
            _uiState.value = OidcDiagnosticUiState.Error(
                "Réponse OIDC incomplète : code d'autorisation absent."
            )
            return
        }

        _uiState.value = OidcDiagnosticUiState.Authenticating
        viewModelScope.launch {
            diagnosticManager.handleCallbackAndVerify(code, state)
                .onSuccess { _uiState.value = OidcDiagnosticUiState.Success(it) }
                .onFailure {
                    _uiState.value = OidcDiagnosticUiState.Error(
                        it.message ?: "Échec de vérification du jeton OIDC."
                    )
                }
        }
    }

    fun resetDiagnostic() {
        diagnosticManager.wipeMemory()
        _uiState.value = OidcDiagnosticUiState.Idle
    }

    fun wipeAndClose(context: Context) {
        diagnosticManager.wipeMemory()
        _uiState.value = OidcDiagnosticUiState.Idle
        runCatching {
            // Failures while deleting cache files or cookies are swallowed by runCatching, so the
            // wipe still reaches the next step.
            context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
            context.codeCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        }
        runCatching { CookieManager.getInstance().apply { removeAllCookies(null); flush() } }
        System.gc()
    }

    override fun onCleared() {
        // Nettoyage de secours à la destruction de la VM.
        diagnosticManager.wipeMemory()
        _uiState.value = OidcDiagnosticUiState.Idle
        super.onCleared()
    }
}
