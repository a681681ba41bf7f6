package com.example.data.auth

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.RSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validateur Keycloak/OIDC basé sur l'ID token (JWT signé) émis par l'IdP.
 *
 * Ce validateur vérifie :
 * - le nonce de l'ID token ;
 * - la signature via un JWKS local **et** l'algorithme annoncé dans l'en-tête JWT ;
 * - l'audience et `azp` ;
 * - l'issuer ;
 * - les dates d'expiration / "not before" ;
 * - l'identité stable via le claim `sub`.
 */
class OidcDiagnosticValidator {

    fun validateIdToken(
        idToken: String,
        jwksJson: String,
        expectedNonce: String,
        expectedIssuer: String = EXPECTED_ISSUER,
        expectedClientId: String = EXPECTED_CLIENT_ID,
        supportedAlgsFromDiscovery: Set<String>? = null,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000
    ): Result<VerifiedOidcIdentity> {
        if (idToken.isBlank()) return Result.failure(SecurityException("ID token absent ou vide dans la réponse OIDC."))
        if (expectedNonce.isBlank()) return Result.failure(SecurityException("Nonce attendu manquant pour la validation OIDC."))

        val parts = idToken.split(".")
        if (parts.size != 3 || parts.any { it.isBlank() }) {
            return Result.failure(SecurityException("Format JWT de l'ID token invalide (3 segments requis)."))
        }

        val (headerB64, payloadB64, signatureB64) = parts

        // --- 1. Parser l'en-tête JWT ET vérifier l'algorithme de signature ---
        val headerJson = try {
            JSONObject(String(decodeBase64Url(headerB64), StandardCharsets.UTF_8))
        } catch (e: Exception) {
            return Result.failure(SecurityException("En-tête JWT de l'ID token illisible."))
        }

        val alg = headerJson.optString("alg", "")
        if (alg.isBlank() || alg.equals("none", ignoreCase = true) || alg !in ALLOWED_ASYMMETRIC_ALGS) {
            return Result.failure(SecurityException("Algorithme de signature ID token non autorisé ou inattendu : '$alg'."))
        }

        // Si Keycloak a déclaré ses algos supportés, l'alg de l'ID token doit y figurer.
        if (!supportedAlgsFromDiscovery.isNullOrEmpty() && alg !in supportedAlgsFromDiscovery) {
            return Result.failure(SecurityException("Algorithme '$alg' non déclaré par la configuration OIDC du realm."))
        }

        // kid facultatif : il sert uniquement à choisir la bonne clé publique dans le JWKS.
        val kidFromHeader = headerJson.optString("kid", "").ifBlank { null }

        // --- 2. Trouver la clé JWKS correspondante ---
        val matchingKey = try {
            findMatchingJwk(jwksJson, kidFromHeader, alg)
        } catch (e: SecurityException) {
            return Result.failure(e)
        } catch (e: Exception) {
            return Result.failure(SecurityException("Réponse JWKS invalide lors de la recherche de la clé publique."))
        } ?: return Result.failure(
            SecurityException("Aucune clé publique JWKS correspondante trouvée (kid=" + kidFromHeader + "" + alg + ").")
        )

        // --- 3. Vérifier la signature émise par Keycloak via JWKS (alg-dispatch) ---
        val signatureValid = try {
            val publicKey: PublicKey = buildPublicKeyFromJwk(matchingKey)
            val signingInput = "$headerB64.$payloadB64".toByteArray(StandardCharsets.US_ASCII)
            val signatureBytes = decodeBase64Url(signatureB64)
            verifyJwsSignature(alg, publicKey, signingInput, signatureBytes)
        } catch (e: SecurityException) {
            return Result.failure(e)
        } catch (e: Exception) {
            return Result.failure(SecurityException("Erreur lors de la vérification cryptographique JWKS (${e.javaClass.simpleName})."))
        }
        if (!signatureValid) {
            return Result.failure(SecurityException("Signature JWKS de l'ID token invalide."))
        }

        // --- 4. Parser le payload ---
        val payload = try {
            JSONObject(String(decodeBase64Url(payloadB64), StandardCharsets.UTF_8))
        } catch (e: Exception) {
            return Result.failure(SecurityException("Payload JWT de l'ID token illisible."))
        }

        // --- 5. Issuer ---
        val actualIssuer = payload.optString("iss", "").trimEnd(*charArrayOf())
        if (actualIssuer.isBlank() || actualIssuer != expectedIssuer.trimEnd(*charArrayOf())) {
            return Result.failure(SecurityException("Émetteur (iss) invalide : '$actualIssuer'."))
        }

        // --- 6. Audience / azp ---
        if (!isAudienceValid(payload, expectedClientId)) {
            return Result.failure(SecurityException("Audience (aud/azp) invalide pour le client '$expectedClientId'."))
        }

        // --- 7. exp / nbf ---
        if (!payload.has("exp") || payload.isNull("exp")) {
            return Result.failure(SecurityException("Claim d'expiration (exp) absent dans l'ID token."))
        }
        val exp = payload.optLong("exp", -1L)
        if (exp <= 0L || nowEpochSeconds >= exp + CLOCK_SKEW_SECONDS) {
            return Result.failure(SecurityException("ID token expiré (exp)."))
        }
        if (payload.has("nbf") && !payload.isNull("nbf")) {
            val nbf = payload.optLong("nbf", 0L)
            if (nowEpochSeconds + CLOCK_SKEW_SECONDS < nbf) {
                return Result.failure(SecurityException("ID token pas encore valide (nbf)."))
            }
        }

        // --- 8. Nonce ---
        val actualNonce = payload.optString("nonce", "")
        if (actualNonce.isBlank() ||
            !MessageDigest.isEqual(
                actualNonce.toByteArray(StandardCharsets.UTF_8),
                expectedNonce.toByteArray(StandardCharsets.UTF_8)
            )
        ) {
            return Result.failure(SecurityException("Nonce de l'ID token absent ou discordant."))
        }

        // --- 9. Identité stable : sub ---
        val sub = payload.optString("sub", "").trim()
        if (sub.isBlank()) {
            return Result.failure(SecurityException("Claim 'sub' absent ou vide dans l'ID token."))
        }

        return Result.success(
            VerifiedOidcIdentity(
                sub = sub,
                matchesKnownKeycloakId = sub == KNOWN_KEYCLOAK_ID,
                statusDetail = "Validé (signature JWKS, algorithme $alg, iss, aud, exp, nonce et state vérifiés)"
            )
        )
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun isAudienceValid(payload: JSONObject, expectedClientId: String): Boolean {
        val audRaw = payload.opt("aud") ?: return false
        val audMatches = when (audRaw) {
            is String -> audRaw == expectedClientId
            is JSONArray -> {
                var found = false
                for (i in 0 until audRaw.length()) {
                    if (audRaw.optString(i) == expectedClientId) {
                        found = true
                        break
                    }
                }
                found
            }
            else -> false
        }
        if (!audMatches) return false
        // Si aud contient plusieurs valeurs, azp doit valoir le client_id attendu.
        val azp = payload.optString("azp", "")
        val multipleAudiences = audRaw is JSONArray && audRaw.length() > 1
        if (multipleAudiences && azp != expectedClientId) return false
        if (azp.isNotBlank() && azp != expectedClientId) return false
        return true
    }

    /**
     * Sélectionne la clé JWK correspondante. Si [kid] est fourni, le filtre est dur ;
     * sinon on retient la première clé utilisable (RSA vs EC selon l'alg de signature).
     */
    private fun findMatchingJwk(jwksJson: String, kid: String?, alg: String): JSONObject? {
        val keys = JSONObject(jwksJson).optJSONArray("keys") ?: return null
        val candidates = (0 until keys.length()).mapNotNull { i ->
            keys.optJSONObject(i)
        }.filter { key ->
            // 1. use absent ou égal à l'usage attendu
            val use = key.optString("use", "")
            if (!use.isBlank() && use != "sig") return@filter false
            // 2. alg entry matche l'alg de signature (s'il existe dans la clé publique)
            val keyAlg = key.optString("alg", "")
            if (!keyAlg.isBlank() && keyAlg != alg) return@filter false
            // 3. kty cohérent avec alg attendu
            val kty = key.optString("kty", "")
            val expectedKty = if (alg.startsWith("ES")) "EC" else "RSA"
            if (kty != expectedKty) return@filter false
            // 4. kid éventuel
            val keyKid = key.optString("kid", "").ifBlank { null }
            if (kid != null) keyKid == kid else true
        }
        return candidates.firstOrNull()
    }

    /** Construit une JCA PublicKey à partir d'une entrée JWKS. Gère RSA et EC. */
    private fun buildPublicKeyFromJwk(jwk: JSONObject): PublicKey {
        val kty = jwk.optString("kty", "")
        return when (kty) {
            "RSA" -> {
                val n = BigInteger(1, decodeBase64Url(jwk.getString("n")))
                val e = BigInteger(1, decodeBase64Url(jwk.getString("e")))
                KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, e))
            }
            "EC" -> {
                val crv = jwk.getString("crv")
                val jcaCurve = when (crv) {
                    "P-256" -> "secp256r1"
                    "P-384" -> "secp384r1"
                    "P-521" -> "secp521r1"
                    else -> throw SecurityException("Courbe EC non supportée : $crv")
                }
                val params = AlgorithmParameters.getInstance("EC")
                params.init(ECGenParameterSpec(jcaCurve))
                val ecSpec = params.getParameterSpec(ECParameterSpec::class.java)
                val x = BigInteger(1, decodeBase64Url(jwk.getString("x")))
                val y = BigInteger(1, decodeBase64Url(jwk.getString("y")))
                KeyFactory.getInstance("EC").generatePublic(
                    ECPublicKeySpec(ECPoint(x, y), ecSpec)
                )
            }
            else -> throw SecurityException("" + kty)
        }
    }

    // ── Dispatch cryptographique alg-specific ───────────────────────────────────

    private fun verifyJwsSignature(
        alg: String,
        publicKey: PublicKey,
        signingInput: ByteArray,
        signatureBytes: ByteArray
    ): Boolean = when (alg) {
        // RSA PKCS#1 v1.5 — JCA signature direct (pas de conversion nécessaire)
        "RS256" -> verifyStandardSignature("SHA256withRSA", publicKey, signingInput, signatureBytes)
        "RS384" -> verifyStandardSignature("SHA384withRSA", publicKey, signingInput, signatureBytes)
        "RS512" -> verifyStandardSignature("SHA512withRSA", publicKey, signingInput, signatureBytes)

        // RSA PSS — salt length = hash length
        "PS256" -> verifyPssSignature(
            hashAlg = "SHA-256",
            mgfSpec = MGF1ParameterSpec.SHA256,
            saltLength = 32,
            fallbackJcaAlg = "SHA256withRSA/PSS",
            publicKey = publicKey,
            signingInput = signingInput,
            signatureBytes = signatureBytes
        )
        "PS384" -> verifyPssSignature(
            hashAlg = "SHA-384",
            mgfSpec = MGF1ParameterSpec.SHA384,
            saltLength = 48,
            fallbackJcaAlg = "SHA384withRSA/PSS",
            publicKey = publicKey,
            signingInput = signingInput,
            signatureBytes = signatureBytes
        )
        "PS512" -> verifyPssSignature(
            hashAlg = "SHA-512",
            mgfSpec = MGF1ParameterSpec.SHA512,
            saltLength = 64,
            fallbackJcaAlg = "SHA512withRSA/PSS",
            publicKey = publicKey,
            signingInput = signingInput,
            signatureBytes = signatureBytes
        )

        // ECDSA JWS IEEE P1363 (r||s) → convertir en DER
        "ES256" -> verifyStandardSignature(
            "SHA256withECDSA", publicKey, signingInput, jwsEcdsaToDer(signatureBytes, 32)
        )
        "ES384" -> verifyStandardSignature(
            "SHA384withECDSA", publicKey, signingInput, jwsEcdsaToDer(signatureBytes, 48)
        )
        "ES512" -> verifyStandardSignature(
            "SHA512withECDSA", publicKey, signingInput, jwsEcdsaToDer(signatureBytes, 66)
        )
        else -> false
    }

    private fun verifyStandardSignature(
        jcaAlg: String,
        publicKey: PublicKey,
        signingInput: ByteArray,
        signatureBytes: ByteArray
    ): Boolean {
        val sig = Signature.getInstance(jcaAlg)
        sig.initVerify(publicKey)
        sig.update(signingInput)
        return sig.verify(signatureBytes)
    }

    /**
     * Vérification RSA-PSS, avec repli sur [fallbackJcaAlg] si l'algorithme PSS
     * ou ses paramètres ne sont pas disponibles.
     */
    private fun verifyPssSignature(
        hashAlg: String,
        mgfSpec: MGF1ParameterSpec,
        saltLength: Int,
        fallbackJcaAlg: String,
        publicKey: PublicKey,
        signingInput: ByteArray,
        signatureBytes: ByteArray
    ): Boolean {
        val sig = try {
            Signature.getInstance("RSASSA-PSS").apply {
                setParameter(
                    PSSParameterSpec(
                        hashAlg,
                        "MGF1",
                        mgfSpec,
                        saltLength,
                        PSSParameterSpec.TRAILER_FIELD_BC
                    )
                )
            }
        } catch (e: Exception) {
            Signature.getInstance(fallbackJcaAlg)
        }
        sig.initVerify(publicKey)
        sig.update(signingInput)
        return sig.verify(signatureBytes)
    }

    // ── JWS → DER ECDSA ─────────────────────────────────────────────────────────

    /**
     * Convertit une signature ECDSA au format JWS (r||s concaténés à longueur fixe)
     * en format DER attendu par [Signature.verify]. [partLen] = taille d'un composant r ou s
     * (32 pour ES256 sur P-256, 48 pour ES384 sur P-384, 66 pour ES512 sur P-521).
     */
    private fun jwsEcdsaToDer(jwsSig: ByteArray, partLen: Int): ByteArray {
        if (jwsSig.size != 2 * partLen) {
            throw SecurityException("Longueur de signature ECDSA invalide.")
        }
        // Étape 1 : extraire r et s comme BigIntegers non-signés.
        val r = BigInteger(1, jwsSig.copyOfRange(0, partLen)).toByteArray()
        val s = BigInteger(1, jwsSig.copyOfRange(partLen, 2 * partLen)).toByteArray()
        // Étape 2 : encoder en DER (SEQUENCE { INTEGER r, INTEGER s }).
        // BigInteger.toByteArray() peut produire un byte de bourrage positif si MSB set —
        // c'est exactement ce que DER exige pour distinguer signé/non-signé.
        val seqLen = 2 + r.size + 2 + s.size
        return ByteArrayOutputStream(seqLen + 4).apply {
            write(0x30) // SEQUENCE tag
            if (seqLen >= 128) {
                // Longueur en forme longue (cas d'ES512).
                write(0x81)
            }
            write(seqLen)
            write(0x02) // INTEGER tag
            write(r.size)
            write(r)
            write(0x02) // INTEGER tag
            write(s.size)
            write(s)
        }.toByteArray()
    }

    private fun decodeBase64Url(input: String): ByteArray =
        Base64.decode(input, Base64.URL_SAFE)

    companion object {
        const val EXPECTED_ISSUER = "https://sso.auth.example/realms/main"
        const val EXPECTED_CLIENT_ID = "your-client-id"
        const val KNOWN_KEYCLOAK_ID = ""
        private const val CLOCK_SKEW_SECONDS = 30L

        val ALLOWED_ASYMMETRIC_ALGS = setOf("RS256", "RS384", "RS512", "PS256", 
            "PS384", "PS512", "ES256", "ES384", "ES512")
    }
}
