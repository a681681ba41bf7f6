/*
 * Wraps four endpoints of a remote sessions service behind suspend functions: a device lookup,
 * session creation, ending a session, and polling a cleanup job. Each method builds a URL from a
 * caller-supplied base, attaches a Bearer token, runs a blocking OkHttp call on the IO dispatcher,
 * and returns a Kotlin Result. A success status is parsed with org.json into a model object. Every
 * other status becomes a typed exception, and thrown errors are caught into a failure. Ending a
 * session and polling its cleanup job return the same view and share one parser, so the cleanup id
 * from endSession can be passed to getCleanupStatus.
 */
package com.example.data.sessions

import com.example.data.model.ApiCleanupView
import com.example.data.model.ApiDeviceResponse
import com.example.data.model.ApiSessionResponse
import com.example.data.model.CleanupState
import com.example.data.model.DeviceState
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The only state is the shared OkHttpClient, so calls are independent and may run concurrently.
 * The default client gives up after 10 s to connect, and after 15 s without a read or write
 * progressing.
 */
class AvelyqSessionsApiClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Shared by both POST methods, so their bodies go out as UTF-8 JSON.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * GET /v1/devices/{device_id}
     * Vérifie la visibilité du terminal sur le serveur.
     * Inclut un header Authorization Bearer.
     */
    suspend fun getDevice(
        apiUrl: String,
        deviceId: String,
        accessToken: String
    ): Result<ApiDeviceResponse> = withContext(Dispatchers.IO) {
        val urlStr = apiUrl.trimEnd('/') + "/v1/devices/" + deviceId.trim()
        val request = Request.Builder()
            .url(urlStr)
            .get()
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        try {
            // execute blocks the thread, which is why the body runs inside
            // withContext(Dispatchers.IO); use closes the response on every branch. The body is
            // read once into bodyStr because a response body can only be consumed a single time,
            // and a null body becomes an empty string.
            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                // Callers can tell outcomes apart by exception type: 404 and 422 give
                // IllegalArgumentException, 401 gives SecurityException, 403 gives
                // AvelyqMobileAccessDeniedException, and 5xx or unlisted codes give IOException.
                when (response.code) {
                    200 -> {
                        // A 200 whose body is not a JSON object makes this constructor throw
                        // JSONException, which the catch below returns as a failure.
                        val json = JSONObject(bodyStr)
                        // When the payload has no "id", the requested deviceId is used, so the
                        // result always carries an id. A missing "state" is handed to
                        // DeviceState.fromString as an empty string.
                        Result.success(
                            ApiDeviceResponse(
                                id = json.optString("id", deviceId),
                                label = json.optNullableString("label"),
                                state = DeviceState.fromString(json.optString("state", ""))
                            )
                        )
                    }
                    404 -> {
                        Result.failure(IllegalArgumentException("Terminal inconnu (HTTP 404) : Le terminal ($deviceId) n'est pas enregistré sur AVELYQ Sessions API."))
                    }
                    401 -> {
                        Result.failure(SecurityException("Authentification refusée (HTTP 401) : Jeton d'accès Keycloak invalide ou expiré."))
                    }
                    403 -> {
                        Result.failure(AvelyqMobileAccessDeniedException())
                    }
                    422 -> {
                        Result.failure(IllegalArgumentException("Données de requête invalides (HTTP 422) pour le terminal ($deviceId) : $bodyStr"))
                    }
                    in 500..599 -> {
                        Result.failure(IOException("Erreur serveur AVELYQ Sessions (HTTP ${response.code}) : $bodyStr"))
                    }
                    else -> {
                        Result.failure(IOException("Réponse inattendue de l'API (HTTP ${response.code}) : $bodyStr"))
                    }
                }
            }
        } catch (e: Exception) {
            // Connection failures, timeouts and JSON parse errors all end up here as a failure
            // rather than propagating to the caller.
            Result.failure(e)
        }
    }

    /**
     * POST /v1/sessions
     * Crée une session sur un terminal via AVELYQ Sessions API.
     * Envoie le device_id en JSON et le header Idempotency-Key.
     */
    suspend fun createSession(
        apiUrl: String,
        deviceId: String,
        accessToken: String,
        idempotencyKey: String
    ): Result<ApiSessionResponse> = withContext(Dispatchers.IO) {
        val urlStr = apiUrl.trimEnd('/') + "/v1/sessions"
        // The payload holds only the trimmed device id, for example {"device_id":"T1"} for an
        // input of " T1 ".
        val jsonPayload = JSONObject().apply {
            put("device_id", deviceId.trim())
        }

        val requestBody = jsonPayload.toString().toRequestBody(jsonMediaType)
        // The idempotency key is forwarded exactly as given, so the caller chooses whether a retry
        // reuses the earlier key or sends a new one.
        val request = Request.Builder()
            .url(urlStr)
            .post(requestBody)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Idempotency-Key", idempotencyKey)
            .addHeader("Accept", "application/json")
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                when (response.code) {
                    // Both 200 and 201 are treated as success and parsed the same way.
                    200, 201 -> {
                        val json = JSONObject(bodyStr)
                        val sessionId = json.optString("id", "")
                        // As in getDevice, the requested device id is used when the response omits
                        // "device_id".
                        val responseDeviceId = json.optString("device_id", deviceId)
                        val state = json.optString("state", "")
                        val startedAt = json.optNullableString("started_at")

                        // A success status alone is not enough: a body such as {"id":""} or one
                        // with no "id" is returned as IllegalStateException, so callers never
                        // receive a session without an identifier.
                        if (sessionId.isBlank()) {
                            Result.failure(IllegalStateException("Réponse 201 invalide : Identifiant de session manquant dans le JSON."))
                        } else {
                            Result.success(
                                ApiSessionResponse(
                                    id = sessionId,
                                    deviceId = responseDeviceId,
                                    state = state,
                                    startedAt = startedAt
                                )
                            )
                        }
                    }
                    // 409 is specific to creation and is reported as IllegalStateException,
                    // separate from the argument errors of 404 and 422.
                    409 -> {
                        Result.failure(IllegalStateException("Conflit (HTTP 409) : Une session est déjà active sur ce terminal ou pour ce compte."))
                    }
                    404 -> {
                        Result.failure(IllegalArgumentException("Terminal introuvable (HTTP 404) : $deviceId."))
                    }
                    401 -> {
                        Result.failure(SecurityException("Authentification refusée (HTTP 401) : Jeton invalide ou audience 'avelyq-sessions-api' manquante."))
                    }
                    // Here 403 maps to AvelyqMobileAccessDeniedException, as in getDevice. In
                    // endSession and getCleanupStatus, 403 is a plain SecurityException.
                    403 -> {
                        Result.failure(AvelyqMobileAccessDeniedException())
                    }
                    422 -> {
                        Result.failure(IllegalArgumentException("Erreur de validation OpenAPI (HTTP 422) : $bodyStr"))
                    }
                    in 500..599 -> {
                        Result.failure(IOException("Erreur serveur AVELYQ Sessions (HTTP ${response.code}) : $bodyStr"))
                    }
                    else -> {
                        Result.failure(IOException("Échec d'ouverture de session (HTTP ${response.code}) : $bodyStr"))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * POST /v1/sessions/{session_id}/end
     * Déclenche la fin de session et le nettoyage côté serveur via AVELYQ Sessions API.
     */
    suspend fun endSession(
        apiUrl: String,
        sessionId: String,
        accessToken: String,
        idempotencyKey: String
    ): Result<ApiCleanupView> = withContext(Dispatchers.IO) {
        val urlStr = apiUrl.trimEnd('/') + "/v1/sessions/" + sessionId.trim() + "/end"
        // OkHttp's post requires a body, so an empty JSON object is sent with the JSON media type.
        val emptyBody = "{}".toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(urlStr)
            .post(emptyBody)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Idempotency-Key", idempotencyKey)
            .addHeader("Accept", "application/json")
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                when (response.code) {
                    // Both 200 and 202 yield a cleanup view. The view's id is what
                    // getCleanupStatus expects as cleanupId.
                    200, 202 -> {
                        val json = JSONObject(bodyStr)
                        // Unlike createSession, a missing id is not rejected here;
                        // parseCleanupView substitutes an empty string.
                        Result.success(parseCleanupView(json))
                    }
                    404 -> {
                        Result.failure(IllegalArgumentException("Session introuvable (HTTP 404) : La session ($sessionId) est inconnue ou déjà purgée sur le serveur."))
                    }
                    409 -> {
                        Result.failure(IllegalStateException("Conflit de fin de session (HTTP 409) : État incompatible sur le serveur."))
                    }
                    401 -> {
                        Result.failure(SecurityException("Authentification refusée lors de la fin de session (HTTP 401)."))
                    }
                    403 -> {
                        Result.failure(SecurityException("Accès refusé lors de la fin de session (HTTP 403)."))
                    }
                    422 -> {
                        Result.failure(IllegalArgumentException("Erreur de validation (HTTP 422) sur POST /v1/sessions/{id}/end : $bodyStr"))
                    }
                    in 500..599 -> {
                        Result.failure(IOException("Erreur serveur AVELYQ Sessions lors de la fin de session (HTTP ${response.code}) : $bodyStr"))
                    }
                    else -> {
                        Result.failure(IOException("Erreur lors de la fin de session (HTTP ${response.code}) : $bodyStr"))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * GET /v1/cleanups/{cleanup_id}
     * Interroge l'état du nettoyage de la session côté serveur AVELYQ Sessions.
     */
    suspend fun getCleanupStatus(
        apiUrl: String,
        cleanupId: String,
        accessToken: String
    ): Result<ApiCleanupView> = withContext(Dispatchers.IO) {
        val urlStr = apiUrl.trimEnd('/') + "/v1/cleanups/" + cleanupId.trim()
        val request = Request.Builder()
            .url(urlStr)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Accept", "application/json")
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                // Only 200 counts as success. This method has no 409 or 422 branch, so those codes
                // fall into the generic IOException branch.
                when (response.code) {
                    200 -> {
                        val json = JSONObject(bodyStr)
                        Result.success(parseCleanupView(json))
                    }
                    404 -> {
                        Result.failure(IllegalArgumentException("Tâche de nettoyage introuvable (HTTP 404) : $cleanupId."))
                    }
                    401 -> {
                        Result.failure(SecurityException("Authentification refusée lors du suivi de nettoyage (HTTP 401)."))
                    }
                    403 -> {
                        Result.failure(SecurityException("Accès refusé au suivi de nettoyage (HTTP 403)."))
                    }
                    in 500..599 -> {
                        Result.failure(IOException("Erreur serveur lors du suivi de nettoyage (HTTP ${response.code}) : $bodyStr"))
                    }
                    else -> {
                        Result.failure(IOException("Erreur lors du suivi de nettoyage (HTTP ${response.code}) : $bodyStr"))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Shared by endSession and getCleanupStatus so both return identically shaped views. Only "id"
     * and "state" fall back to an empty string; every other field becomes null when absent, JSON
     * null or blank.
     */
    private fun parseCleanupView(json: JSONObject): ApiCleanupView {
        return ApiCleanupView(
            id = json.optString("id", ""),
            sessionId = json.optNullableString("session_id"),
            deviceId = json.optNullableString("device_id"),
            state = CleanupState.fromString(json.optString("state", "")),
            createdAt = json.optNullableString("created_at"),
            updatedAt = json.optNullableString("updated_at"),
            detailCode = json.optNullableString("detail_code")
        )
    }

    /**
     * Returns null for a key that is absent, holds JSON null, or holds blank text, so {"label":"
     * "} and {"label":null} both give null. The isNull test comes first so a JSON null never
     * reaches optString and is never turned into text.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        val value = optString(name)
        return if (value.isBlank()) null else value
    }
}
