/*
 * Ends an authenticated session on the server and publishes the resulting cleanup status. It first
 * makes sure it has an access token, refreshing it from the refresh token if none was given. It
 * then calls the end-session endpoint with an idempotency key and, on acceptance, saves the
 * cleanup id, clears the pending-sync flag and can start status polling. If the token is refused
 * (a SecurityException), it refreshes once and retries once with the same key. Every other failure
 * leaves the cleanup state locked fail-closed.
 */
package com.example.data.sessions

import com.example.data.model.CleanupState
import com.example.data.model.CleanupStatus
import com.example.data.model.KeycloakConfig

/**
 * Synchronise la fermeture de session avec le serveur distant.
 * Rafraîchit le jeton d'accès si nécessaire et réessaie une fois si le jeton est refusé.
 */
suspend fun AvelyqSessionsRepository.syncEndSessionWithServer(
    accessToken: String?,
    refreshToken: String?,
    config: KeycloakConfig?,
    sessionId: String,
    idempotencyKey: String,
    autoStartPolling: Boolean
) {
    // Declared var so the refresh callback below can replace it; a null or blank value counts as
    // missing.
    var currentAccessToken = accessToken
    if (currentAccessToken.isNullOrBlank()) {
        if (!refreshToken.isNullOrBlank() && config != null) {
            val refreshResult = authManager.refreshAccessToken(refreshToken, config)
            // If the refresh fails, nothing is stored and the token stays missing, so the check
            // below locks the state.
            refreshResult.onSuccess { (newAccess, newRefresh) ->
                currentAccessToken = newAccess
                // The stored refresh token is overwritten only when the server returns a new one;
                // otherwise the previous value is kept.
                prefs.edit().putString("last_access_token", newAccess).apply()
                if (newRefresh != null) {
                    prefs.edit().putString("last_refresh_token", newRefresh).apply()
                }
            }
        }
    }

    // With no usable token, the state is locked and the function returns before any server call,
    // so the session is not ended here.
    if (currentAccessToken.isNullOrBlank()) {
        _cleanupState.value = _cleanupState.value.copy(
            status = CleanupStatus.LOCKED_FAIL_CLOSED,
            message = "Attente d'un jeton d'accès valide ou relance réseau...",
            backendMessage = "Jeton d'accès expiré ou absent pour fermer la session.",
            failClosed = true
        )
        return
    }

    // Demander au serveur de fermer la session
    val result = apiClient.endSession(currentApiUrl, sessionId, currentAccessToken!!, idempotencyKey)
    // The cleanup id and state come from the server's response to the end call.
    result.onSuccess { cleanupView ->
        val cleanupId = cleanupView.id
        // Both values are written through one editor, so the cleared flag and the new cleanup id
        // are applied together.
        prefs.edit().putBoolean("end_session_pending_sync", false)
            .putString("active_cleanup_id", cleanupId).apply()
        // The server state is mapped for display; for example, a SUCCEEDED response is shown as
        // VERIFYING.
        _cleanupState.value = _cleanupState.value.copy(
            cleanupId = cleanupId,
            cleanupState = cleanupView.state,
            status = statusAfterEndCall(cleanupView.state),
            message = "Demande de nettoyage acceptée (HTTP 202). Suivi de l'effacement...",
            failClosed = false
        )
        // Démarrer le suivi du nettoyage
        if (autoStartPolling && cleanupId.isNotBlank()) {
            // The non-null assertion holds because a blank token returned earlier; polling uses
            // the token the server just accepted.
            startCleanupStatusPolling(cleanupId, currentAccessToken!!)
        }
    }.onFailure { exception ->
        if (exception is SecurityException) {
            // Jeton refusé : tenter un rafraîchissement puis réessayer
            if (!refreshToken.isNullOrBlank() && config != null) {
                // This refresh uses the caller's refreshToken argument. Only this one retry is
                // made; a second refusal leads to the fail-closed branch below.
                val refreshResult = authManager.refreshAccessToken(refreshToken, config)
                refreshResult.onSuccess { (newAccess, newRefresh) ->
                    prefs.edit().putString("last_access_token", newAccess).apply()
                    if (newRefresh != null) {
                        prefs.edit().putString("last_refresh_token", newRefresh).apply()
                    }
                    // Réessayer de fermer la session avec le nouveau token
                    val retryResult = apiClient.endSession(currentApiUrl, sessionId, newAccess, idempotencyKey)
                    // The retry reuses the same idempotencyKey, so the server sees it as a repeat
                    // of the first request.
                    retryResult.onSuccess { retryCleanupView ->
                        val retryCleanupId = retryCleanupView.id
                        prefs.edit().putBoolean("end_session_pending_sync", false)
                            .putString("active_cleanup_id", retryCleanupId).apply()
                        _cleanupState.value = _cleanupState.value.copy(
                            cleanupId = retryCleanupId,
                            cleanupState = retryCleanupView.state,
                            status = statusAfterEndCall(retryCleanupView.state),
                            message = "Session clôturée avec jeton renouvelé. Suivi du nettoyage...",
                            failClosed = false
                        )
                        if (autoStartPolling && retryCleanupId.isNotBlank()) {
                            // Polling starts with the refreshed token, because the original token
                            // was rejected.
                            startCleanupStatusPolling(retryCleanupId, newAccess)
                        }
                    }.onFailure { retryException ->
                        // Fail closed si la nouvelle tentative échoue
                        _cleanupState.value = _cleanupState.value.copy(
                            status = CleanupStatus.LOCKED_FAIL_CLOSED,
                            message = "La fermeture de session est en attente de synchronisation serveur. Terminal verrouillé.",
                            backendMessage = "Échec de clôture de session côté serveur : ${retryException.message}",
                            failClosed = true
                        )
                    }
                }.onFailure {
                    // Fail closed si impossible de rafraîchir
                    _cleanupState.value = _cleanupState.value.copy(
                        status = CleanupStatus.LOCKED_FAIL_CLOSED,
                        message = "La fermeture de session est en attente de synchronisation serveur. Terminal verrouillé.",
                        backendMessage = "Échec de clôture de session côté serveur : ${exception.message}",
                        failClosed = true
                    )
                }
            } else {
                // With no refresh token or no config, a retry is impossible, so the state is
                // locked at once.
                _cleanupState.value = _cleanupState.value.copy(
                    status = CleanupStatus.LOCKED_FAIL_CLOSED,
                    message = "La fermeture de session est en attente de synchronisation serveur. Terminal verrouillé.",
                    backendMessage = "Échec de clôture de session côté serveur : ${exception.message}",
                    failClosed = true
                )
            }
        } else {
            // Autre erreur : verrouillage (fail closed)
            _cleanupState.value = _cleanupState.value.copy(
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                message = "La fermeture de session est en attente de synchronisation serveur. Terminal verrouillé.",
                backendMessage = "Échec de clôture de session côté serveur : ${exception.message}",
                failClosed = true
            )
        }
    }
}

/** The cleanup status shown once the server has accepted the end call. */
private fun statusAfterEndCall(state: CleanupState): CleanupStatus = when (state) {
    // The mapping is one-to-one except for the cases noted below.
    CleanupState.RUNNING -> CleanupStatus.RUNNING
    CleanupState.VERIFYING -> CleanupStatus.VERIFYING
    // A finished cleanup is still shown as VERIFYING rather than as a final status.
    CleanupState.SUCCEEDED -> CleanupStatus.VERIFYING
    // Any state not listed, including ones added later, falls through to QUEUED.
    CleanupState.FAILED -> CleanupStatus.FAILED
    else -> CleanupStatus.QUEUED
}
