// Stand-in for Keycloak (a sign-in service), for tests and local runs; not the real Keycloak.
// It serves any realm under /realms/{realm}, signs in one configured user without a login page,
// binds each one-time code to its client, redirect URI, PKCE challenge and nonce, and signs its
// tokens (RS256) with an RSA key made at start.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class KeycloakStub(port: Int = 0, publicUrl: String? = null) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    /** Base URL written into the issuer and the endpoint URLs, e.g. "https://sso.provider.example". */
    val publicUrl = publicUrl ?: url
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKey = keys.public as RSAPublicKey
    val kid = UUID.randomUUID().toString()

    // The user the auth endpoint signs in.
    @Volatile var sub = "3f6d2c1e-8b4a-4e2f-9c7d-5a1b0e9f8d72"
    @Volatile var name = "Camille Martin"
    @Volatile var roles = listOf("beneficiary")
    /** While true, every refresh_token grant is refused (invalid_grant). */
    @Volatile var refuseRefresh = false

    private class Login(val realm: String, val clientId: String, val sid: String, val scope: String, val nonce: String?)
    private class Code(val login: Login, val redirectUri: String, val challenge: String, val method: String)
    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap<String, Login>()

    init {
        server.createContext("/realms/") { ex -> serve(ex) { handle(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun issuer(realm: String) = "$publicUrl/realms/$realm"

    private fun handle(ex: HttpExchange) {
        val (realm, path) = ex.requestURI.path.removePrefix("/realms/").split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val oidc = issuer(realm) + "/protocol/openid-connect"
        val form = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else null
        val p = params(ex.requestURI.rawQuery) + params(form)
        when ("${ex.requestMethod} $path") {
            "GET .well-known/openid-configuration" -> send(ex, 200, JSONObject()
                .put("issuer", issuer(realm))
                .put("authorization_endpoint", "$oidc/auth")
                .put("token_endpoint", "$oidc/token")
                .put("jwks_uri", "$oidc/certs")
                .put("end_session_endpoint", "$oidc/logout")
                .put("revocation_endpoint", "$oidc/revoke")
                .put("response_types_supported", JSONArray().put("code"))
                .put("grant_types_supported", JSONArray().put("authorization_code").put("refresh_token"))
                .put("code_challenge_methods_supported", JSONArray().put("plain").put("S256"))
                .put("id_token_signing_alg_values_supported", JSONArray().put("RS256")))
            "GET protocol/openid-connect/auth" -> authorize(ex, realm, p)
            "POST protocol/openid-connect/token" -> token(ex, realm, p)
            "GET protocol/openid-connect/certs" -> send(ex, 200, JSONObject().put("keys", JSONArray().put(JSONObject()
                .put("kid", kid).put("kty", "RSA").put("alg", "RS256").put("use", "sig")
                .put("n", b64(unsigned(publicKey.modulus.toByteArray())))
                .put("e", b64(unsigned(publicKey.publicExponent.toByteArray()))))))
            "POST protocol/openid-connect/logout" -> {
                // Ends the sign-in session the refresh token belongs to: all its refresh tokens die.
                val login = refreshTokens[p["refresh_token"].orEmpty()]?.takeIf { it.clientId == p["client_id"] }
                    ?: return send(ex, 400, errorJson("invalid_grant"))
                refreshTokens.values.removeIf { it.sid == login.sid }
                ex.sendResponseHeaders(204, -1)
            }
            "POST protocol/openid-connect/revoke" -> {
                val token = p["token"].orEmpty()
                if (refreshTokens[token]?.clientId == p["client_id"]) refreshTokens.remove(token)
                ex.sendResponseHeaders(200, -1)
            }
            else -> send(ex, 404, errorJson("not_found"))
        }
    }

    private fun authorize(ex: HttpExchange, realm: String, p: Map<String, String>) {
        val clientId = p["client_id"].orEmpty()
        val redirectUri = p["redirect_uri"].orEmpty()
        if (clientId.isBlank() || redirectUri.isBlank()) return send(ex, 400, errorJson("invalid_request"))
        val challenge = p["code_challenge"].orEmpty()
        val method = p["code_challenge_method"] ?: "plain"
        val answer = when {
            p["response_type"] != "code" -> "error=unsupported_response_type"
            challenge.isBlank() || method !in setOf("S256", "plain") -> "error=invalid_request"
            else -> {
                val code = UUID.randomUUID().toString()
                val login = Login(realm, clientId, UUID.randomUUID().toString(), p["scope"].orEmpty(), p["nonce"])
                codes[code] = Code(login, redirectUri, challenge, method)
                "code=$code"
            }
        }
        val state = p["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        ex.responseHeaders.add("Location", redirectUri + (if ('?' in redirectUri) "&" else "?") + answer + state)
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange, realm: String, p: Map<String, String>) {
        val clientId = p["client_id"].orEmpty()
        val login = when (p["grant_type"]) {
            "authorization_code" -> codes.remove(p["code"].orEmpty())?.takeIf { c ->
                val verifier = p["code_verifier"].orEmpty()
                val proof = if (c.method == "S256") b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) else verifier
                c.login.realm == realm && c.login.clientId == clientId && c.redirectUri == p["redirect_uri"] &&
                    verifier.isNotEmpty() && proof == c.challenge
            }?.login
            "refresh_token" -> refreshTokens[p["refresh_token"].orEmpty()]
                ?.takeIf { it.realm == realm && it.clientId == clientId && !refuseRefresh }
            else -> return send(ex, 400, errorJson("unsupported_grant_type"))
        } ?: return send(ex, 400, errorJson("invalid_grant"))
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = login
        val reply = JSONObject()
            .put("access_token", sign(claims(login, "Bearer").put("aud", JSONArray().put("avelyq-sessions-api").put("account"))
                .put("scope", login.scope)))
            .put("token_type", "Bearer").put("expires_in", 300).put("refresh_token", refresh)
        if ("openid" in login.scope.split(" ")) {
            reply.put("id_token", sign(claims(login, "ID").put("aud", login.clientId).putOpt("nonce", login.nonce)))
        }
        send(ex, 200, reply)
    }

    private fun claims(login: Login, typ: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        return JSONObject().put("iss", issuer(login.realm)).put("sub", sub).put("azp", login.clientId).put("typ", typ)
            .put("iat", now).put("exp", now + 300).put("jti", UUID.randomUUID().toString()).put("sid", login.sid)
            .put("name", name).put("preferred_username", name.lowercase().replace(' ', '.'))
            .put("realm_access", JSONObject().put("roles", JSONArray(roles)))
    }

    private fun sign(claims: JSONObject): String {
        val header = JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", kid)
        val input = b64(header.toString().toByteArray()) + "." + b64(claims.toString().toByteArray())
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(keys.private)
        signer.update(input.toByteArray())
        return input + "." + b64(signer.sign())
    }

    private fun unsigned(bytes: ByteArray) = if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
}

// Helpers shared by the stand-ins.

internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

internal fun errorJson(code: String): JSONObject = JSONObject().put("error", code)

internal fun params(text: String?): Map<String, String> = text.orEmpty().split("&").filter { '=' in it }
    .associate { it.substringBefore('=').let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun send(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

/** Runs a handler; a fault in it answers 500 rather than dropping the connection. */
internal fun serve(ex: HttpExchange, handler: () -> Unit) {
    try {
        handler()
    } catch (e: Exception) {
        runCatching { send(ex, 500, errorJson("server_error")) }
    } finally {
        ex.close()
    }
}
