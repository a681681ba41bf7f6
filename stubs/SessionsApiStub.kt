// Stand-in for the AVELYQ Sessions API (a server that commands other machines: it has the lent
// phones wiped through the MDM between two beneficiaries), for tests and local runs; not the real
// API. In memory: devices READY -> IN_USE -> CLEANING -> READY, each cleanup moving one step
// (QUEUED -> RUNNING -> VERIFYING -> SUCCEEDED) per poll. Bearer tokens are checked against the
// Keycloak stand-in's RSA public key (RS256 signature, exp, audience avelyq-sessions-api).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SessionsApiStub(private val signingKey: RSAPublicKey, port: Int = 0) {
    /** Device id -> state (READY, IN_USE, CLEANING, CLEANUP_FAILED, ...). */
    val devices = ConcurrentHashMap<String, String>()
    /** Users (token sub) whose mobile access is disabled: 403 on devices and session starts. */
    val disabledSubs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** While true, cleanups fail after RUNNING; once false, a FAILED cleanup is queued again when polled. */
    @Volatile var failCleanups = false
    /** The next end call is refused with 401, as for a token the server no longer accepts. */
    @Volatile var refuseNextEnd = false

    private class Session(val id: String, val deviceId: String, val sub: String, var active: Boolean = true)
    private class Cleanup(val id: String, val sessionId: String, val deviceId: String, var state: String = "QUEUED") {
        val createdAt = Instant.now().toString()
        var updatedAt = createdAt
    }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val cleanups = ConcurrentHashMap<String, Cleanup>()
    private val replies = ConcurrentHashMap<String, Pair<Int, JSONObject>>()
    private var server = open(port)
    val port = server.address.port
    val url = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    /** Serves again on the same port after [stop], with the same state. */
    fun restart() {
        server = open(port)
    }

    private fun open(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v1/") { ex -> serve(ex) { handle(ex) } }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val sub = subject(ex.requestHeaders.getFirst("Authorization"))
            ?: return send(ex, 401, errorJson("invalid_token"))
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        // A request that succeeded is answered again, unchanged, for the same Idempotency-Key.
        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.let { "$sub ${ex.requestMethod} ${ex.requestURI.path} $it" }
        val (code, reply) = key?.let { replies[it] } ?: route(ex.requestMethod, ex.requestURI.path.split("/"), sub, body)
        if (key != null && code in 200..299) replies[key] = code to reply
        send(ex, code, reply)
    }

    private fun route(method: String, p: List<String>, sub: String, body: String): Pair<Int, JSONObject> {
        val denied = 403 to errorJson("mobile_access_disabled")
        return when {
            method == "GET" && p.size == 4 && p[2] == "devices" ->
                if (sub in disabledSubs) denied else devices[p[3]]?.let { 200 to device(p[3], it) } ?: notFound("device")
            method == "POST" && p.size == 3 && p[2] == "sessions" ->
                if (sub in disabledSubs) denied else start(sub, JSONObject(body.ifBlank { "{}" }).optString("device_id"))
            method == "POST" && p.size == 5 && p[2] == "sessions" && p[4] == "end" -> end(sub, p[3])
            method == "GET" && p.size == 4 && p[2] == "cleanups" -> poll(p[3])
            else -> notFound("resource")
        }
    }

    private fun start(sub: String, deviceId: String): Pair<Int, JSONObject> {
        if (deviceId.isBlank()) return 422 to errorJson("device_id_required")
        val state = devices[deviceId] ?: return notFound("device")
        if (state != "READY") return 409 to errorJson("device_not_ready")
        if (sessions.values.any { it.active && it.sub == sub }) return 409 to errorJson("session_already_active")
        val session = Session(UUID.randomUUID().toString(), deviceId, sub)
        sessions[session.id] = session
        devices[deviceId] = "IN_USE"
        return 201 to JSONObject().put("id", session.id).put("device_id", deviceId).put("state", "ACTIVE")
            .put("started_at", Instant.now().toString())
    }

    private fun end(sub: String, sessionId: String): Pair<Int, JSONObject> {
        if (refuseNextEnd) {
            refuseNextEnd = false
            return 401 to errorJson("invalid_token")
        }
        val session = sessions[sessionId]?.takeIf { it.sub == sub } ?: return notFound("session")
        if (!session.active) return 409 to errorJson("session_not_active")
        session.active = false
        devices[session.deviceId] = "CLEANING"
        val cleanup = Cleanup(UUID.randomUUID().toString(), sessionId, session.deviceId)
        cleanups[cleanup.id] = cleanup
        return 202 to view(cleanup)
    }

    private fun poll(cleanupId: String): Pair<Int, JSONObject> {
        val c = cleanups[cleanupId] ?: return notFound("cleanup")
        val next = when (c.state) {
            "QUEUED" -> "RUNNING"
            "RUNNING" -> if (failCleanups) "FAILED" else "VERIFYING"
            "VERIFYING" -> "SUCCEEDED"
            "FAILED" -> if (failCleanups) "FAILED" else "QUEUED"
            else -> c.state
        }
        if (next != c.state) {
            c.state = next
            c.updatedAt = Instant.now().toString()
            devices[c.deviceId] = when (next) {
                "SUCCEEDED" -> "READY"
                "FAILED" -> "CLEANUP_FAILED"
                else -> "CLEANING"
            }
        }
        return 200 to view(c)
    }

    private fun view(c: Cleanup) = JSONObject().put("id", c.id).put("session_id", c.sessionId).put("device_id", c.deviceId)
        .put("state", c.state).put("created_at", c.createdAt).put("updated_at", c.updatedAt)
        .put("detail_code", if (c.state == "FAILED") "MDM_WIPE_FAILED" else JSONObject.NULL)

    private fun device(id: String, state: String) = JSONObject().put("id", id).put("label", "Téléphone $id").put("state", state)

    private fun notFound(what: String) = 404 to errorJson("${what}_not_found")

    /** The token's sub when its RS256 signature, expiry and audience hold, else null. */
    private fun subject(authorization: String?): String? {
        if (authorization?.startsWith("Bearer ") != true) return null
        val parts = authorization.removePrefix("Bearer ").split(".")
        if (parts.size != 3) return null
        return runCatching {
            val header = JSONObject(String(unb64(parts[0])))
            val claims = JSONObject(String(unb64(parts[1])))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(signingKey)
            verifier.update("${parts[0]}.${parts[1]}".toByteArray())
            val aud = claims.opt("aud")
            val audOk = aud == AUDIENCE || (aud is JSONArray && (0 until aud.length()).any { aud.optString(it) == AUDIENCE })
            claims.optString("sub").takeIf {
                header.optString("alg") == "RS256" && verifier.verify(unb64(parts[2])) && audOk &&
                    claims.optLong("exp") > System.currentTimeMillis() / 1000 && it.isNotBlank()
            }
        }.getOrNull()
    }

    companion object {
        const val AUDIENCE = "avelyq-sessions-api"
    }
}
