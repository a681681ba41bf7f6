/*
 * Stores a maintenance passkey as a salted PBKDF2-HMAC-SHA256 hash in private SharedPreferences
 * and checks entered codes against it. A shared failure counter locks entry for five minutes after
 * five misses. Managed app restrictions can supply a recovery token, accepted before any hash
 * check, and a fallback "salt:hash" pair used when no local one is stored. Without a hash from
 * setupPasskey or the managed configuration, verifyPasskey can only succeed through the recovery
 * token.
 */
package com.example.data.admin

import android.content.Context
import android.content.RestrictionsManager
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class MaintenanceSecurityManager(private val context: Context) {

    /**
     * Holds four keys: passkey_salt, passkey_hash, failed_attempts and lockout_until.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("avelyq_maintenance_sec", Context.MODE_PRIVATE)

    companion object {
        private const val MAX_FAILED_ATTEMPTS = 5
        // 5 * 60 * 1000 = 300000 ms, which LockedOut reports as 300 seconds.
        private const val LOCKOUT_DURATION_MS = 5 * 60 * 1000L
        private const val ITERATIONS = 10000
        private const val KEY_LENGTH = 256
    }

    fun isMaintenanceInitialized(): Boolean {
        val mdmHash = getMdmConfiguredHash()
        // A non-blank managed hash ("salt:hash", both Base64, hashed as below) counts as
        // initialized even with no local passkey stored; verifyPasskey then checks against it.
        if (!mdmHash.isNullOrBlank()) return true
        return prefs.contains("passkey_hash") && prefs.contains("passkey_salt")
    }

    fun setupPasskey(passkey: String) {
        // The length counts UTF-16 chars, so "abc" is rejected and "abcd" is accepted.
        if (passkey.length < 4) {
            throw IllegalArgumentException("Le code de maintenance doit comporter au moins 4 caractères.")
        }
        val random = SecureRandom()
        val salt = ByteArray(16)
        random.nextBytes(salt)
        
        val hash = hashPasskey(passkey.toCharArray(), salt)

        // Resetting both counters here means a new passkey starts with zero failures and no
        // lockout. apply() writes asynchronously.
        prefs.edit()
            .putString("passkey_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("passkey_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            .putInt("failed_attempts", 0)
            .putLong("lockout_until", 0L)
            .apply()
    }

    fun verifyPasskey(entered: String): PasskeyVerificationResult {
        val now = System.currentTimeMillis()
        val lockoutUntil = prefs.getLong("lockout_until", 0L)
        if (lockoutUntil > now) {
            // Integer division truncates, so 2500 ms left is reported as 2 seconds.
            val remainingSec = (lockoutUntil - now) / 1000L
            return PasskeyVerificationResult.LockedOut(remainingSec)
        }

        // 1. Essai du jeton de secours depuis ManageEngine MDM
        val mdmRecoveryToken = getMdmRecoveryToken()
        // This is an exact, case-sensitive string match, checked only after the lockout test. A
        // matching token also clears the failure counter.
        if (!mdmRecoveryToken.isNullOrBlank() && entered == mdmRecoveryToken) {
            resetFailedAttempts()
            return PasskeyVerificationResult.Success("Déverrouillé via jeton de récupération ManageEngine MDM.")
        }

        // 2. Vérification du hachage PBKDF2 local, à défaut de celui fourni par le MDM
        val mdmHash = getMdmConfiguredHash()?.split(":")
        // Local values win. Each managed part is used only when the matching local key is missing.
        // A managed value with no colon yields a salt but no hash, giving NotInitialized.
        val saltB64 = prefs.getString("passkey_salt", null) ?: mdmHash?.getOrNull(0)
        val hashB64 = prefs.getString("passkey_hash", null) ?: mdmHash?.getOrNull(1)

        if (saltB64 == null || hashB64 == null) {
            return PasskeyVerificationResult.NotInitialized
        }

        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expectedHash = Base64.decode(hashB64, Base64.NO_WRAP)
        val computedHash = hashPasskey(entered.toCharArray(), salt)

        // Comparaison amortie (constante) pour éviter les attaques temporelles (timing attacks)
        val matches = slowEquals(expectedHash, computedHash)

        if (matches) {
            resetFailedAttempts()
            return PasskeyVerificationResult.Success("Authentification administrateur validée.")
        } else {
            // For example, the fourth miss stores 4 and returns Failed(1, true). The fifth stores
            // 5 and locks for 300 s. The counter is not cleared when the lockout expires, so the
            // next miss counts 6 and relocks at once.
            val attempts = prefs.getInt("failed_attempts", 0) + 1
            if (attempts >= MAX_FAILED_ATTEMPTS) {
                val lockoutUntilTime = now + LOCKOUT_DURATION_MS
                prefs.edit()
                    .putInt("failed_attempts", attempts)
                    .putLong("lockout_until", lockoutUntilTime)
                    .apply()
                return PasskeyVerificationResult.LockedOut(LOCKOUT_DURATION_MS / 1000L)
            } else {
                prefs.edit().putInt("failed_attempts", attempts).apply()
                return PasskeyVerificationResult.Failed(
                    remainingAttempts = MAX_FAILED_ATTEMPTS - attempts,
                    isProgressiveDelay = attempts >= 3
                )
            }
        }
    }

    /**
     * Called only on success, so any correct entry fully clears the lockout state.
     */
    private fun resetFailedAttempts() {
        prefs.edit()
            .putInt("failed_attempts", 0)
            .putLong("lockout_until", 0L)
            .apply()
    }

    private fun hashPasskey(passkey: CharArray, salt: ByteArray): ByteArray {
        // 10000 iterations with a 256-bit key length produce a 32-byte hash.
        val spec = PBEKeySpec(passkey, salt, ITERATIONS, KEY_LENGTH)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    private fun slowEquals(a: ByteArray, b: ByteArray): Boolean {
        // A length mismatch makes diff nonzero up front. The loop still ORs each byte difference
        // over the shorter length, so any differing byte keeps it nonzero.
        var diff = a.size.xor(b.size)
        val minLength = minOf(a.size, b.size)
        for (i in 0 until minLength) {
            diff = diff or (a[i].toInt().xor(b[i].toInt()))
        }
        return diff == 0
    }

    // ========== Intégration ManageEngine MDM (configurations gérées) ==========

    fun getManagedConfigurations(): Bundle? {
        return try {
            // as? gives null when the service is not a RestrictionsManager. Any exception also
            // yields null, so both managed features quietly turn off.
            val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager
            restrictionsManager?.applicationRestrictions
        } catch (e: Exception) {
            null
        }
    }

    private fun getMdmRecoveryToken(): String? {
        val bundle = getManagedConfigurations() ?: return null
        return bundle.getString("admin_recovery_token")
    }

    private fun getMdmConfiguredHash(): String? {
        val bundle = getManagedConfigurations() ?: return null
        return bundle.getString("admin_maintenance_hash")
    }
}
