/*
 * Runs a one-off OpenID Connect authorization-code login with PKCE as a diagnostic.
 * buildAuthorizationUrl creates a random verifier, state and nonce, keeps them in volatile fields
 * and returns the browser URL. When the redirect arrives, handleCallbackAndVerify reads those
 * values, checks the code and state, fetches discovery metadata, checks the issuer and endpoints,
 * exchanges the code for an id_token and hands it to OidcDiagnosticValidator along with the JWKS.
 * The URL must be built before the callback is handled. Every callback clears the pending values,
 * so each transaction can be verified at most once.
 */
package com.example.data.auth

import android.net.Uri
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class OidcDiagnosticManager(
    private val httpClient: OkHttpClient = createCleanHttpClient(),
    private val validator: OidcDiagnosticValidator = OidcDiagnosticValidator()
) {
    // Stockage temporaire et volatile en mémoire vive durant le test
    @Volatile private var pendingCodeVerifier: String? = null
    /**
     * Volatile makes values written by buildAuthorizationUrl visible to handleCallbackAndVerify,
     * which reads them on an IO dispatcher thread.
     */
    @Volatile private var pendingState: String? = null
    @Volatile private var pendingNonce: String? = null

    private val secureRandom = SecureRandom()

    /**
     * Génère l'URL d'autorisation OIDC avec PKCE.
     * Les valeurs aléatoires sont encodées en Base64URL sans remplissage.
     */
    fun buildAuthorizationUrl(): String {
        // Générer le CodeVerifier cryptographique (Base64URL strict)
        val codeVerifier = generateRandomBase64Url(32)

        // Calcul SHA-256 du CodeChallenge
        val codeChallenge = computeS256CodeChallenge(codeVerifier)

        // Générer le state de sécurité (protection CSRF)
        val state = generateRandomBase64Url(32)

        // Générer le nonce anti-rejeu pour l'ID Token
        val nonce = generateRandomBase64Url(32)

        // Stockage des transactions en mémoire primaire
        pendingCodeVerifier = codeVerifier
        // Each new URL overwrites the previous transaction, so only the most recently built URL
        // can still complete.
        pendingState = state
        pendingNonce = nonce

        // prompt=login with max_age=0 asks the provider for a fresh sign-in instead of reusing an
        // existing session.
        val authUri = Uri.parse("$ISSUER/protocol/openid-connect/auth")
            .buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", SCOPE)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("prompt", "login")
            .appendQueryParameter("max_age", "0")
            .appendQueryParameter("ui_locales", "")
            .appendQueryParameter("kc_locale", "")
            .build()

        return authUri.toString()
    }

    /**
     * Gère l'URI de redirection, vérifie le 'state', échange le 'code'
     * contre l'id_token PKCE, et appelle le validateur OidcDiagnosticValidator.
     * La transaction en mémoire est effacée dans tous les cas.
     */
    suspend fun handleCallbackAndVerify(code: String, returnedState: String?): Result<VerifiedOidcIdentity> = withContext(Dispatchers.IO) {
        // The values are copied into locals before the try block, because the finally block clears
        // the fields even on the early returns below.
        val expectedState = pendingState
        val codeVerifier = pendingCodeVerifier
        val expectedNonce = pendingNonce

        return@withContext try {
            if (code.isBlank()) {
                return@withContext Result.failure(SecurityException("Code d'autorisation OIDC manquant dans la réponse."))
            }

            // A null or blank value means no URL was built, or an earlier callback already wiped
            // the transaction.
            if (expectedState.isNullOrBlank() || codeVerifier.isNullOrBlank() || expectedNonce.isNullOrBlank()) {
                return@withContext Result.failure(SecurityException("Aucune requête de diagnostic OIDC active en mémoire."))
            }

            // Compares the bytes in constant time. A length mismatch or a missing returned state
            // fails before any network call is made.
            if (returnedState.isNullOrBlank() || !constantTimeEquals(expectedState, returnedState)) {
                return@withContext Result.failure(SecurityException("Paramètre 'state' OIDC discordant ou manquant (protection CSRF)."))
            }

            // Récupération des métadonnées de découverte (sans cache)
            val discoveryUrl = "$ISSUER/.well-known/openid-configuration"
            // executeGet throws SecurityException on a non-2xx status. Malformed JSON throws a
            // different exception and ends up in the generic catch.
            val discoveryJson = JSONObject(executeGet(discoveryUrl))

            val issuer = discoveryJson.optString("issuer", "")
            // Exact string match, so an issuer that differs only by a trailing slash is rejected.
            if (issuer != ISSUER) {
                return@withContext Result.failure(SecurityException("Émetteur OIDC inattendu dans la découverte : '$issuer'."))
            }

            val tokenEndpoint = discoveryJson.optString("token_endpoint", "")
            val jwksUri = discoveryJson.optString("jwks_uri", "")

            // A missing key yields an empty string, which has no host and therefore fails this
            // check.
            if (!isAllowedKeycloakEndpoint(tokenEndpoint) || !isAllowedKeycloakEndpoint(jwksUri)) {
                return@withContext Result.failure(SecurityException("Endpoints OIDC non conformes au domaine sso.provider.example."))
            }

            val algsArray = discoveryJson.optJSONArray("id_token_signing_alg_values_supported")
            // supportedAlgs is null when discovery omits the array. Blank entries are dropped and
            // duplicates collapse in the set.
            val supportedAlgs = algsArray?.let { arr ->
                val algs = mutableSetOf<String>()
                for (i in 0 until arr.length()) {
                    val alg = arr.optString(i, "").trim()
                    if (alg.isNotEmpty()) algs.add(alg)
                }
                algs
            }

            // Échange PKCE au point de terminaison token
            val formBody = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", CLIENT_ID)
                .add("redirect_uri", REDIRECT_URI)
                .add("code", code)
                .add("code_verifier", codeVerifier)
                .build()

            // FORCE_NETWORK keeps any cached response from being reused for a single-use code
            // exchange.
            val tokenRequest = Request.Builder()
                .url(tokenEndpoint)
                .post(formBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("Accept", "application/json")
                .build()

            // use closes the response. The validator's return value becomes the result of the
            // whole call.
            httpClient.newCall(tokenRequest).execute().use { response ->
                val tokenBody = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // runCatching keeps a non-JSON error body from hiding the HTTP status. The
                    // provider's error code is appended only when one can be parsed.
                    val errDesc = runCatching { JSONObject(tokenBody).optString("error", "") }.getOrNull() ?: ""
                    return@withContext Result.failure(SecurityException("Échec de l'échange OIDC HTTP ${response.code}${if (errDesc.isNotBlank()) " ($errDesc)" else ""}."))
                }

                val tokenJson = JSONObject(tokenBody)
                val idTokenRaw = tokenJson.optString("id_token", "")
                if (idTokenRaw.isBlank()) {
                    return@withContext Result.failure(SecurityException("Aucun id_token retourné par Keycloak lors de l'échange PKCE."))
                }

                // Récupération clés JWKS publiques
                val jwksRaw = executeGet(jwksUri)

                // Validation de l'id_token
                validator.validateIdToken(
                    idToken = idTokenRaw,
                    jwksJson = jwksRaw,
                    expectedNonce = expectedNonce,
                    expectedIssuer = ISSUER,
                    expectedClientId = CLIENT_ID,
                    supportedAlgsFromDiscovery = supportedAlgs
                )
            }
        } catch (e: SecurityException) {
            // SecurityExceptions, including those thrown by executeGet, pass through with their
            // message intact.
            Result.failure(e)
        } catch (e: Exception) {
            // Other failures are reduced to their class name, for example a JSONException from a
            // malformed token response, so no response content reaches the message.
            Result.failure(IllegalStateException("Erreur réseau ou de protocole OIDC (${e::class.java.simpleName})."))
        } finally {
            // Runs on success, failure and early return alike, so a second callback for the same
            // transaction fails the active-request check.
            wipeMemory()
        }
    }

    /** Efface les valeurs temporaires de la transaction en cours */
    fun wipeMemory() {
        pendingCodeVerifier = null
        pendingState = null
        pendingNonce = null
    }

    /**
     * Returns the raw body only on a 2xx status. The body is read before the status check so the
     * response is fully consumed.
     */
    private fun executeGet(url: String): String {
        val request = Request.Builder()
            .url(url)
            .get()
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw SecurityException("Requête OIDC échouée (HTTP ${response.code}).")
            }
            return body
        }
    }

    private fun isAllowedKeycloakEndpoint(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: ""
        // Requires the https scheme and an exact host match. Subdomains or any other host are
        // rejected, as is an unparsable URL, whose host is null and becomes "".
        return uri.scheme == "https" && host == "sso.provider.example"
    }

    /**
     * With 32 bytes, unpadded Base64URL gives 43 characters (32 × 8 = 256 bits, and 256 / 6 rounds
     * up to 43) that need no escaping in a query string.
     */
    private fun generateRandomBase64Url(numBytes: Int): String {
        val bytes = ByteArray(numBytes)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * The challenge is the unpadded Base64URL SHA-256 of the verifier's ASCII bytes. The 32-byte
     * digest also encodes to 43 characters.
     */
    private fun computeS256CodeChallenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(codeVerifier.toByteArray(StandardCharsets.US_ASCII))
        return Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so comparison time does not
     * reveal how much of the state matched.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        val aBytes = a.toByteArray(StandardCharsets.UTF_8)
        val bBytes = b.toByteArray(StandardCharsets.UTF_8)
        return MessageDigest.isEqual(aBytes, bBytes)
    }

    companion object {
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val ISSUER = "https://sso.provider.example/realms/main"
        const val REDIRECT_URI = "org.avelyq.mobile://oauth2redirect"
        const val SCOPE = "openid"

        /**
         * Built with no cache, so discovery, JWKS and token responses are never stored on disk.
         */
        private fun createCleanHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cache(null)
                .build()
        }
    }
}
