/*
 * Checks OidcDiagnosticValidator.validateIdToken against ID tokens built and signed inside the
 * test with an RSA key and a P-256 key, using a JWKS that lists both keys under kids r1 and e1.
 * claims() builds a valid claim set for the expected issuer and client. Each refusal test changes
 * one claim, the header or an argument, then checks that the error message contains a fragment
 * naming the broken rule. The keys are generated once in the companion object, so every test
 * shares them.
 */
package com.example.data.auth

import android.util.Base64
import com.example.data.auth.OidcDiagnosticValidator.Companion.EXPECTED_CLIENT_ID
import com.example.data.auth.OidcDiagnosticValidator.Companion.EXPECTED_ISSUER
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ID tokens signed by keys made here, checked against their JWKS. */
@RunWith(RobolectricTestRunner::class)
class OidcDiagnosticValidatorTest {
    /**
     * Seconds since the epoch, the same unit as the exp and nbf claims. The tests place those
     * claims 120 or 300 seconds either side of this value.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun acceptsRs256Ps256AndEs256TokensSignedByTheJwksKeys() {
        for (alg in listOf("RS256", "PS256", "ES256")) {
            val identity = check(token(alg)).getOrThrow()
            assertEquals("user-1", identity.sub)
            assertTrue(identity.statusDetail.contains(alg))
        }
    }

    @Test
    fun refusesNoneHs256AndAlgorithmsMissingFromDiscovery() {
        refused("non autorisé", check(token("none")))
        refused("non autorisé", check(token("HS256")))
        // A valid RS256 token is refused when the discovery list passed in names only ES256.
        refused("non déclaré", check(token(), algs = setOf("ES256")))
    }

    @Test
    fun refusesBadSignatureAndUnknownKeyId() {
        // Keeps the header and signature of a valid token but swaps in the payload of another
        // token whose sub is admin. The signature then no longer covers the payload.
        val forged = token().split(".").toMutableList()
        forged[1] = token(claims = claims().put("sub", "admin")).split(".")[1]
        refused("Signature", check(forged.joinToString(".")))
        // Kid r2 is not in the JWKS, so no key is found even though the r1 RSA key made the
        // signature.
        refused("Aucune clé", check(token(kid = "r2")))
    }

    @Test
    fun refusesWrongIssuerForeignAudienceOrAzp() {
        refused("(iss)", check(token(claims = claims().put("iss", "https://evil.example/realms/main"))))
        refused("Audience", check(token(claims = claims().put("aud", "other-client"))))
        refused("Audience", check(token(claims = claims().put("azp", "other-client"))))
    }

    @Test
    fun refusesExpiredNotYetValidNonceMismatchAndMissingSub() {
        refused("expiré", check(token(claims = claims().put("exp", now - 120))))
        refused("pas encore valide", check(token(claims = claims().put("nbf", now + 300))))
        refused("Nonce", check(token(), nonce = "n2"))
        refused("'sub'", check(token(claims = claims().apply { remove("sub") })))
    }

    private fun refused(fragment: String, result: Result<VerifiedOidcIdentity>) {
        val message = result.exceptionOrNull()?.message ?: "accepté"
        assertTrue(message, message.contains(fragment))
    }

    private fun check(token: String, nonce: String = "n1", algs: Set<String>? = null) =
        OidcDiagnosticValidator().validateIdToken(token, jwks(), nonce, supportedAlgsFromDiscovery = algs)

    private fun claims() = JSONObject().put("iss", EXPECTED_ISSUER).put("aud", EXPECTED_CLIENT_ID)
        .put("azp", EXPECTED_CLIENT_ID).put("sub", "user-1").put("nonce", "n1").put("exp", now + 300)

    private fun token(alg: String = "RS256", kid: String = if (alg == "ES256") "e1" else "r1", claims: JSONObject = claims()): String {
        val header = JSONObject().put("alg", alg).put("kid", kid).toString()
        val input = b64(header.toByteArray()) + "." + b64(claims.toString().toByteArray())
        // For "none" and "HS256" the else branch still signs with RSA. Only the alg header
        // differs, and the header alone is what the validator is expected to refuse.
        val signer = when (alg) {
            "PS256" -> Signature.getInstance("RSASSA-PSS")
                .apply { setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)) }
            "ES256" -> Signature.getInstance("SHA256withECDSAinP1363Format")
            else -> Signature.getInstance("SHA256withRSA")
        }
        signer.initSign(if (alg == "ES256") ec.private else rsa.private)
        signer.update(input.toByteArray())
        return input + "." + b64(signer.sign())
    }

    companion object {
        private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        private val ec = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun b64(bytes: ByteArray) =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * JWK n, x and y are unsigned big-endian values of fixed length. BigInteger.toByteArray
         * may add a leading zero sign byte or come out shorter. takeLast drops the extra byte and
         * the front is zero-padded. For example, a 33-byte array starting with 0 becomes 32 bytes,
         * and a 31-byte value gets one leading zero.
         */
        private fun unsigned(value: BigInteger, size: Int) =
            value.toByteArray().takeLast(size).toByteArray().let { ByteArray(size - it.size) + it }

        private fun jwks(): String {
            val r = rsa.public as RSAPublicKey
            val w = (ec.public as ECPublicKey).w
            return JSONObject().put("keys", JSONArray().put(
                JSONObject().put("kty", "RSA").put("kid", "r1").put("use", "sig")
                    .put("n", b64(unsigned(r.modulus, 256))).put("e", b64(r.publicExponent.toByteArray()))
            ).put(
                JSONObject().put("kty", "EC").put("kid", "e1").put("crv", "P-256")
                    .put("x", b64(unsigned(w.affineX, 32))).put("y", b64(unsigned(w.affineY, 32)))
            )).toString()
        }
    }
}
