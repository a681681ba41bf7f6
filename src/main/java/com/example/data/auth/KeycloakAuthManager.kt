/*
 * Runs a browser-based authorization-code login with PKCE against a Keycloak realm, then
 * refreshes, ends and revokes the resulting tokens, and can also create local demo sessions.
 * buildAuthorizationUrl creates the verifier, state and nonce and keeps them in three volatile
 * fields. exchangeAuthorizationCode must run afterwards on the same instance: it reads those
 * fields, posts the code and verifier to the token endpoint, checks the returned claims and maps
 * them into a BeneficiarySession. Every exit from the exchange clears the pending fields, so a
 * second exchange without a new URL fails on the state check. Claims are read by decoding the JWT
 * payload locally with parseJwtPayload, which the refresh and audience checks also use.
 */
package com.example.data.auth

import android.net.Uri
import android.util.Base64
import com.example.data.model.AuthorizedService
import com.example.data.model.BeneficiarySession
import com.example.data.model.KeycloakConfig
import com.example.data.model.ServiceCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Manager chargé de gérer l'authentification par Authorization Code Flow + PKCE.
 * Implémente :
 * 1. Génération de codeVerifier & codeChallenge (SHA-256)
 * 2. Protection CSRF avec le paramètre de requête 'state'
 * 3. Anti-rejeu de session avec le paramètre 'nonce'
 * 4. Échange sécurisé du code contre des jetons JWT (access, id, refresh)
 * 5. Décodage natif du payload JWT pour extraire rôles, profil et échéance (exp)
 * 6. Rafraîchissement des jetons OIDC (refresh_token)
 * 7. Logout OIDC global (End Session Endpoint) & révocation côté serveur
 * 8. Sessions de démonstration locales, sans appel au serveur Keycloak
 */
class KeycloakAuthManager(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
) {

    // Stockage des valeurs de sécurité en mémoire vive (RAM volatile) le temps de la transaction OIDC
    @Volatile
    private var pendingCodeVerifier: String? = null
    /**
     * State value sent in the authorization URL; exchangeAuthorizationCode compares the state
     * returned on the redirect against it.
     */
    @Volatile
    private var pendingState: String? = null
    /**
     * Nonce sent in the authorization URL; it is compared with the token's nonce claim and copied
     * into the session on success.
     */
    @Volatile
    private var pendingNonce: String? = null

    /**
     * Génère un code verifier exclusif (PKCE) de 32 octets encodé en Base64 URL-Safe sans padding.
     */
    fun generateCodeVerifier(): String {
        val random = SecureRandom()
        // 32 random bytes encode to 43 URL-safe characters without padding, which lies within the
        // 43 to 128 character length PKCE allows for a verifier.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        val verifier = Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // Storing the verifier here is what lets exchangeAuthorizationCode send it later; calling
        // this again replaces the verifier of any earlier, unfinished login.
        pendingCodeVerifier = verifier
        return verifier
    }

    /**
     * Génère un code challenge SHA-256 Base64 URL Safe sans padding à partir du verifier.
     */
    fun generateCodeChallenge(verifier: String): String {
        // ASCII is enough because the verifier only holds URL-safe Base64 characters.
        val bytes = verifier.toByteArray(charset("US-ASCII"))
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        // The 32-byte SHA-256 digest also encodes to 43 characters; at exchange time the server
        // hashes the verifier it receives and must arrive at this same string.
        val digest = messageDigest.digest()
        return Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    /**
     * Génère l'URL d'autorisation Keycloak OIDC à ouvrir dans le navigateur.
     */
    fun buildAuthorizationUrl(config: KeycloakConfig): String {
        // Each call starts a new login and overwrites the verifier, state and nonce of any earlier
        // attempt, so only the most recently built URL can be completed.
        val verifier = generateCodeVerifier()
        val challenge = generateCodeChallenge(verifier)
        // Random UUIDs give state and nonce values that the redirect and the ID token are expected
        // to echo back.
        val state = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()

        pendingState = state
        pendingNonce = nonce

        // trimEnd means a serverUrl configured with a trailing '/' still yields a single slash
        // before 'realms'.
        val authEndpoint = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}/protocol/openid-connect/auth"
        // Uri.Builder percent-encodes each parameter value, so redirect URIs and space-separated
        // scopes reach the server intact.
        return Uri.parse(authEndpoint)
            .buildUpon()
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("scope", config.scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("prompt", "login") // Force la ressaisie des identifiants
            .appendQueryParameter("max_age", "0")    // Bloque toute réutilisation immédiate de session Keycloak SSO locale
            .appendQueryParameter("ui_locales", "")
            .appendQueryParameter("kc_locale", "")
            .build()
            .toString()
    }

    /**
     * Échange sécurisé du code autorisation contre les jetons de session Keycloak.
     * Valide le paramètre 'state' entre la requête initiale et l'appel entrant (Anti-CSRF).
     */
    suspend fun exchangeAuthorizationCode(
        code: String,
        returnedState: String?,
        config: KeycloakConfig
    ): Result<BeneficiarySession> = withContext(Dispatchers.IO) {
        // The pending values are copied into locals once, so every check below works on the same
        // snapshot even if the fields change during the network call.
        val verifier = pendingCodeVerifier
        val storedState = pendingState
        val storedNonce = pendingNonce

        // Validation 1 : Protection CSRF par comparaison stricte du param state OIDC
        if (storedState == null || returnedState.isNullOrBlank() || storedState != returnedState) {
            // A missing or mismatched state ends the transaction; after the wipe, this login
            // cannot be retried without building a new authorization URL.
            clearPendingAuth()
            return@withContext Result.failure(SecurityException("Échec de sécurité : Le paramètre state OIDC est manquant ou ne correspond pas au flux initié (protection CSRF)."))
        }

        // Validation 2 : Présence du code verifier
        if (verifier == null) {
            clearPendingAuth()
            return@withContext Result.failure(IllegalStateException("Échec de sécurité : Aucun code verifier PKCE actif pour cette session."))
        }

        try {
            val tokenEndpoint = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}/protocol/openid-connect/token"

            // The form repeats the redirect_uri of the authorization URL and carries the verifier
            // whose hash was sent as code_challenge; the server compares both against the original
            // request before issuing tokens.
            val formBody = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", config.clientId)
                .add("code", code)
                .add("redirect_uri", config.redirectUri)
                .add("code_verifier", verifier) // Preuve PKCE cryptographique
                .build()

            val request = Request.Builder()
                .url(tokenEndpoint)
                .post(formBody)
                .header("Accept", "application/json")
                .build()

            // execute blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO; use closes the response on every path, including the early returns
            // inside it.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // On a non-2xx reply the body is read but not parsed, and only the HTTP status
                // code reaches the caller.
                if (!response.isSuccessful) {
                    clearPendingAuth()
                    return@withContext Result.failure(Exception("Échec échange de jeton OIDC (HTTP ${response.code})"))
                }

                // JSONObject throws on a body that is not JSON; the outer catch turns that into a
                // failure and clears the pending values.
                val json = JSONObject(responseBody)
                val accessToken = json.optString("access_token")
                val idTokenStr = json.optString("id_token")
                val refreshTokenStr = json.optString("refresh_token")

                // Claims come from the ID token when one is present and otherwise from the access
                // token; a string that does not decode gives an empty object, so every claim
                // lookup below falls back to its default.
                val parseTarget = if (idTokenStr.isNotBlank()) idTokenStr else accessToken
                val payload = parseJwtPayload(parseTarget)

                // Validation 3 : Comparaison du nonce (IDToken) avec celui stocké (Anti-rejeu)
                if (storedNonce != null) {
                    val tokenNonce = payload.optString("nonce")
                    if (tokenNonce.isNotBlank() && tokenNonce != storedNonce) {
                        clearPendingAuth()
                        return@withContext Result.failure(SecurityException("Échec de sécurité : Le nonce du jeton ne correspond pas à la requête d'origine (rejeu détecté)."))
                    }
                }

                // Validation 4 : Validation stricte de l'émetteur du jeton vs le realm configuré (Anti-impersonation)
                val expectedIssuer = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}"
                // Trailing slashes are removed from the issuer as well, so 'host/realms/r/' and
                // 'host/realms/r' compare as equal.
                val tokenIssuer = payload.optString("iss").trimEnd('/')
                if (tokenIssuer.isNotBlank() && tokenIssuer != expectedIssuer) {
                    clearPendingAuth()
                    return@withContext Result.failure(SecurityException("Échec de sécurité : L'émetteur du jeton ($tokenIssuer) ne correspond pas au realm configuré ($expectedIssuer)."))
                }

                // Validation 5 : Audience stricte de l'ID Token
                val decodedAud = payload.opt("aud")
                // aud may be a single string or an array; the array branch scans for the client
                // id, so ["account", clientId] passes while ["account"] fails.
                val isAudValid = when (decodedAud) {
                    is String -> decodedAud == config.clientId
                    is JSONArray -> {
                        var contains = false
                        for (i in 0 until decodedAud.length()) {
                            if (decodedAud.getString(i) == config.clientId) {
                                contains = true
                                break
                            }
                        }
                        contains
                    }
                    else -> true // Audience absente ou d'un autre type : acceptée
                }

                if (!isAudValid) {
                    clearPendingAuth()
                    return@withContext Result.failure(SecurityException("Échec de sécurité : L'audience du jeton ID ne contient pas le client_id configuré."))
                }

                // Validation 6 : Audience stricte de l'Access Token (api)
                if (accessToken.isNotBlank()) {
                    // The access token is decoded on its own here because the claims above may
                    // come from the ID token, which was checked against the client id instead of
                    // the API audience.
                    if (!verifyAccessTokenAudience(accessToken, "avelyq-sessions-api")) {
                        clearPendingAuth()
                        return@withContext Result.failure(SecurityException("Échec de sécurité : Le jeton d'accès ne contient pas l'audience requise pour AVELYQ Sessions API ('avelyq-sessions-api')."))
                    }
                }

                // Validation 7 : Date d'expiration du jeton (exp)
                val tokenExp = payload.optLong("exp", 0L)
                // exp is in seconds and currentTimeMillis in milliseconds, hence the factor of
                // 1000: exp 1700000000 becomes 1700000000000 ms and the token is rejected once the
                // clock passes that value.
                if (tokenExp > 0L && (tokenExp * 1000L) < System.currentTimeMillis()) {
                    clearPendingAuth()
                    return@withContext Result.failure(SecurityException("Échec de sécurité : Le jeton reçu est déjà expiré."))
                }

                // Realm roles and this client's roles are merged into one list, realm roles first;
                // duplicates are kept as they are.
                val rolesList = mutableListOf<String>()

                // Parse rôles royaume
                val realmAccess = payload.optJSONObject("realm_access")
                if (realmAccess != null) {
                    val rolesArr = realmAccess.optJSONArray("roles")
                    if (rolesArr != null) {
                        for (i in 0 until rolesArr.length()) {
                            rolesList.add(rolesArr.getString(i))
                        }
                    }
                }

                // Parse rôles client dédiés
                val resourceAccess = payload.optJSONObject("resource_access")
                if (resourceAccess != null) {
                    // Only the entry keyed by this client id is read; roles that resource_access
                    // grants for other clients are ignored.
                    val clientAccess = resourceAccess.optJSONObject(config.clientId)
                    if (clientAccess != null) {
                        val rolesArr = clientAccess.optJSONArray("roles")
                        if (rolesArr != null) {
                            for (i in 0 until rolesArr.length()) {
                                rolesList.add(rolesArr.getString(i))
                            }
                        }
                    }
                }

                // Mappage des rôles techniques vers les rôles applicatifs : "beneficiary", "facilitateur", "admin".
                val roleName = when {
                    // The order of the branches sets precedence: roles ["volunteer", "admin"] map
                    // to admin, ["Volunteer"] maps to facilitateur because case is ignored, and
                    // any other list, including an empty one, maps to beneficiary.
                    rolesList.any { it.equals("admin", ignoreCase = true) || it.equals("avelyq-admin", ignoreCase = true) } -> "admin"
                    rolesList.any { it.equals("facilitateur", ignoreCase = true) || it.equals("volunteer", ignoreCase = true) } -> "facilitateur"
                    else -> "beneficiary"
                }

                // Clearing before the result is built means the pending values are gone on
                // success, just as on every failure path.
                clearPendingAuth()

                // Missing claims fall back to defaults: a random UUID for sub, a fixed username,
                // and for fullName the name claim, then given_name, then a fixed label. The raw
                // tokens are kept in the session for later refresh and logout.
                Result.success(
                    BeneficiarySession(
                        sub = payload.optString("sub", UUID.randomUUID().toString()),
                        username = payload.optString("preferred_username", "beneficiary"),
                        fullName = payload.optString("name", payload.optString("given_name", "Bénéficiaire AVELYQ")),
                        role = roleName,
                        keycloakRoles = rolesList,
                        evaluationMinutes = 30,
                        accessToken = accessToken,
                        idToken = idTokenStr,
                        refreshToken = refreshTokenStr,
                        isDemoSession = false,
                        nonce = storedNonce,
                        authorizedServices = getDefaultAuthorizedServices()
                    )
                )
            }
        } catch (e: Exception) {
            // Any network, JSON or decoding exception is returned as a failure instead of being
            // thrown, after the pending values are cleared.
            clearPendingAuth()
            Result.failure(e)
        }
    }

    /**
     * Rafraichit silencieusement l'access_token OIDC Keycloak grâce au refresh_token.
     * Retourne la nouvelle paire (access_token, refresh_token éventuel) ou un échec.
     */
    suspend fun refreshAccessToken(
        refreshToken: String,
        config: KeycloakConfig
    ): Result<Pair<String, String?>> = withContext(Dispatchers.IO) {
        // This path neither reads nor clears the pending login fields, so it does not interfere
        // with a login that is in progress.
        try {
            val tokenEndpoint = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}/protocol/openid-connect/token"

            val formBody = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("client_id", config.clientId)
                .add("refresh_token", refreshToken)
                .build()

            val request = Request.Builder()
                .url(tokenEndpoint)
                .post(formBody)
                .header("Accept", "application/json")
                .build()

            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    return@withContext Result.failure(SecurityException("Échec de rafraîchissement du jeton Keycloak (HTTP ${response.code}) : $body"))
                }
                
                val json = JSONObject(body)
                val accessToken = json.optString("access_token", "")
                // The server may leave out a new refresh token; null then means none was returned.
                val newRefreshToken = json.optNullableString("refresh_token")
                
                // A 2xx reply without an access token is treated as a failure, not as a success
                // carrying an empty token.
                if (accessToken.isBlank()) {
                    return@withContext Result.failure(IllegalStateException("Réponse Keycloak invalide : access_token manquant lors du refresh."))
                }

                // The refreshed token must pass the same audience check that is applied at login;
                // if it fails, it is rejected even though the HTTP call succeeded.
                if (!verifyAccessTokenAudience(accessToken, "avelyq-sessions-api")) {
                    return@withContext Result.failure(SecurityException("Le jeton rafraîchi ne contient pas l'audience 'avelyq-sessions-api'."))
                }
                
                Result.success(Pair(accessToken, newRefreshToken))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Returns null when the key is missing, holds JSON null or holds a blank string, so callers
     * never receive an empty token string from here.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        return if (has(name) && !isNull(name)) {
            val value = optString(name)
            if (value.isBlank()) null else value
        } else {
            null
        }
    }

    /**
     * Logout propre OIDC : termine la session OIDC Keycloak sur le serveur puis révoque les jetons.
     * Fait appel à l'endpoint de Keycloak (protocol/openid-connect/logout).
     */
    suspend fun performKeycloakLogout(
        session: BeneficiarySession,
        config: KeycloakConfig
    ): Boolean = withContext(Dispatchers.IO) {
        // En mode démonstration, on retourne true instantanément
        // car aucune session Keycloak n'a été ouverte.
        if (session.isDemoSession) {
            return@withContext true
        }

        // The result reflects only the server-side logout call; revocation outcomes further down
        // never change it.
        var logged = false

        // Étape 1 : Logout session SSO serveur-side (POST protocol/openid-connect/logout)
        try {
            val logoutEndpoint = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}/protocol/openid-connect/logout"
            val formBuilder = FormBody.Builder()
                .add("client_id", config.clientId)
            
            // Both hints are optional, and each token is sent only when the session holds one.
            if (session.idToken != null) {
                formBuilder.add("id_token_hint", session.idToken)
            }
            if (session.refreshToken != null) {
                formBuilder.add("refresh_token", session.refreshToken)
            }

            val request = Request.Builder()
                .url(logoutEndpoint)
                .post(formBuilder.build())
                .build()

            // Any 2xx reply counts as logged out, while a network error or a non-2xx status leaves
            // the result false.
            httpClient.newCall(request).execute().use { response ->
                logged = response.isSuccessful
            }
        } catch (e: Exception) {
            logged = false
        }

        // Étape 2 : Révocation explicite du refresh_token et de l'access_token (endpoint revoke de Keycloak)
        try {
            // Revocation runs even when the logout call failed, refresh token first and then
            // access token. Each response is closed at once because only the request matters, and
            // an exception on the first request skips the second, since both share one try block.
            val revokeEndpoint = "${config.serverUrl.trimEnd('/')}/realms/${config.realm}/protocol/openid-connect/revoke"
            if (session.refreshToken != null) {
                val revokeBody = FormBody.Builder()
                    .add("client_id", config.clientId)
                    .add("token", session.refreshToken)
                    .add("token_type_hint", "refresh_token")
                    .build()
                val revokeRequest = Request.Builder().url(revokeEndpoint).post(revokeBody).build()
                httpClient.newCall(revokeRequest).execute().close()
            }
            if (session.accessToken != null) {
                val revokeBody = FormBody.Builder()
                    .add("client_id", config.clientId)
                    .add("token", session.accessToken)
                    .add("token_type_hint", "access_token")
                    .build()
                val revokeRequest = Request.Builder().url(revokeEndpoint).post(revokeBody).build()
                httpClient.newCall(revokeRequest).execute().close()
            }
        } catch (e: Exception) {
            // Non-bloquant : les erreurs de révocation sont ignorées
        }

        // True only when the server accepted the logout; demo sessions returned true earlier
        // without sending any request.
        logged
    }

    /**
     * Sessions de démonstration locales, sans login serveur.
     * Un index hors limites renvoie la première session.
     */
    fun createDemoSession(beneficiaryIndex: Int = 0): BeneficiarySession {
        // The list is rebuilt on each call, so callers always get fresh objects. These sessions
        // set no tokens and differ only in evaluation time and, for the last one, in role.
        val demoSessions = listOf(
            BeneficiarySession(
                sub = "test_eval_standard",
                username = "test.standard",
                fullName = "Profil Test Standard",
                role = "beneficiary",
                keycloakRoles = listOf("beneficiary"),
                evaluationMinutes = 30,
                remainingMinutes = 30,
                authorizedServices = getDefaultAuthorizedServices(),
                isDemoSession = true
            ),
            BeneficiarySession(
                sub = "test_eval_prolongee",
                username = "test.prolonge",
                fullName = "Profil Test Prolongé",
                role = "beneficiary",
                keycloakRoles = listOf("beneficiary"),
                evaluationMinutes = 45,
                remainingMinutes = 45,
                authorizedServices = getDefaultAuthorizedServices(),
                isDemoSession = true
            ),
            BeneficiarySession(
                sub = "test_eval_rapide",
                username = "test.rapide",
                fullName = "Profil Test Rapide",
                role = "beneficiary",
                keycloakRoles = listOf("beneficiary"),
                evaluationMinutes = 15,
                remainingMinutes = 15,
                authorizedServices = getDefaultAuthorizedServices(),
                isDemoSession = true
            ),
            BeneficiarySession(
                sub = "test_admin",
                username = "admin.maintenance",
                fullName = "Administrateur Test",
                role = "admin",
                keycloakRoles = listOf("avelyq-admin", "admin"),
                evaluationMinutes = 60,
                remainingMinutes = 60,
                authorizedServices = getDefaultAuthorizedServices(),
                isDemoSession = true
            )
        )

        // Any index outside 0..3 falls back to the first session, so both -1 and 7 give the
        // 30-minute standard profile.
        return if (beneficiaryIndex in demoSessions.indices) {
            demoSessions[beneficiaryIndex]
        } else {
            demoSessions[0]
        }
    }

    /**
     * Nettoyage local des variables de sécurité volatiles PKCE.
     */
    fun clearPendingAuth() {
        // Called on every outcome of exchangeAuthorizationCode; after it, a redirect for the
        // earlier URL fails the state check until buildAuthorizationUrl runs again.
        pendingCodeVerifier = null
        pendingState = null
        pendingNonce = null
    }

    /**
     * Helper public permettant de valider l'audience requise dans un Access Token JWT.
     * Contrôle si le token contient l'audience cible ('avelyq-sessions-api') dans son audience
     * ou, à défaut d'audience, dans le registre Keycloak "resource_access".
     */
    fun verifyAccessTokenAudience(
        accessToken: String,
        targetAudience: String = "avelyq-sessions-api"
    ): Boolean {
        // A blank token fails at once; a non-blank token that cannot be decoded gives an empty
        // payload, and with neither aud nor resource_access it fails too.
        if (accessToken.isBlank()) return false
        val payload = parseJwtPayload(accessToken)
        
        val decodedAud = payload.opt("aud")
        // Matching is exact and case-sensitive: aud ["account", target] passes, while "Target"
        // with a different case does not.
        return when (decodedAud) {
            is String -> decodedAud == targetAudience
            is JSONArray -> {
                var contains = false
                for (i in 0 until decodedAud.length()) {
                    if (decodedAud.getString(i) == targetAudience) {
                        contains = true
                        break
                    }
                }
                contains
            }
            else -> {
                // Fallback Keycloak : audience cible présente dans resource_access
                val resourceAccess = payload.optJSONObject("resource_access")
                // Only the presence of a resource_access key named after the target is tested; the
                // roles under it are not read.
                resourceAccess?.has(targetAudience) ?: false
            }
        }
    }

    /**
     * Utilitaire de décodage JWT pur Kotlin (extraction du payload JSON encodé en Base64 URL-Safe).
     */
    private fun parseJwtPayload(jwtToken: String): JSONObject {
        // Only the second dot-separated segment, the payload, is decoded; a string with fewer than
        // two segments gives an empty object.
        val parts = jwtToken.split(".")
        if (parts.size >= 2) {
            try {
                // NO_PADDING matches the JWT encoding, which drops trailing '=' characters;
                // invalid Base64 or invalid JSON falls into the catch and also gives an empty
                // object.
                val decodedBytes = Base64.decode(
                    parts[1],
                    Base64.URL_SAFE or Base64.NO_PADDING
                )
                val jsonString = String(decodedBytes, Charsets.UTF_8)
                return JSONObject(jsonString)
            } catch (_: Exception) {
                // En cas d'erreur de décodage, on renvoie un objet vide
            }
        }
        return JSONObject()
    }

    /**
     * Catalogue par défaut des outils numériques pour le bénéficiaire.
     */
    fun getDefaultAuthorizedServices(): List<AuthorizedService> {
        // Built anew on each call and given to both real and demo sessions, so any change here
        // changes the services that every session starts with.
        return listOf(
            AuthorizedService(
                id = "svc_phone",
                name = "Téléphone de permanence",
                category = ServiceCategory.COMMUNICATION,
                description = "Passer un appel téléphonique autorisé ou d'urgence",
                iconName = "phone"
            ),
            AuthorizedService(
                id = "svc_france_travail",
                name = "France Travail",
                category = ServiceCategory.ADMINISTRATIVE,
                description = "Actualisation mensuelle et espace demandeur d'emploi",
                iconName = "work",
                url = "https://www.francetravail.fr",
                redirectionMessage = "Ouverture dans le navigateur. Pensez à vous déconnecter du site après votre démarche."
            ),
            AuthorizedService(
                id = "",
                name = "",
                category = ServiceCategory.ADMINISTRATIVE,
                description = "Déclarations trimestrielles, RSA, APL et allocations",
                iconName = "account_balance",
                url = "",
                redirectionMessage = "Ouverture dans le navigateur. Pensez à vous déconnecter du site après votre démarche."
            ),
            AuthorizedService(
                id = "svc_ameli",
                name = "Ameli - Assurance Maladie",
                category = ServiceCategory.ADMINISTRATIVE,
                description = "Droits sécurité sociale, attestation CSS et remboursements",
                iconName = "health_and_safety",
                url = "https://www.ameli.fr",
                redirectionMessage = "Ouverture dans le navigateur. Pensez à vous déconnecter du site après votre démarche."
            ),
            AuthorizedService(
                id = "svc_france_connect",
                name = "France Connect",
                category = ServiceCategory.ADMINISTRATIVE,
                description = "Connexion sécurisée aux services publics français",
                iconName = "verified_user",
                url = "https://franceconnect.gouv.fr",
                redirectionMessage = "Ouverture dans le navigateur. Pensez à vous déconnecter du site après votre démarche."
            ),
            AuthorizedService(
                id = "svc_avelyq_guide",
                name = "Guide Numérique AVELYQ",
                category = ServiceCategory.DIGITAL_HELP,
                description = "Fiches pratiques, accès aux droits et conseils de confidentialité",
                iconName = "help_outline"
            )
        )
    }
}
