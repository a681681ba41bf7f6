/*
 * Exercises MaintenanceSecurityManager's passkey rules through its public calls: a minimum length
 * at setup, a failure counter that a success resets, a 300-second lockout on the fifth failure,
 * and unlocking through managed restrictions. Each test gets a fresh manager over the Robolectric
 * application, whose preferences and restrictions are reset between tests.
 */
package com.example.data.admin

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintenanceSecurityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = MaintenanceSecurityManager(app)

    private fun setManaged(vararg pairs: Pair<String, String>) {
        val rm = app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        shadowOf(rm).setApplicationRestrictions(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })
    }

    @Test
    fun setupRefusesShortPasskey() {
        // Before any setup, verification answers NotInitialized rather than Failed.
        assertEquals(PasskeyVerificationResult.NotInitialized, manager.verifyPasskey("1234"))
        val e = runCatching { manager.setupPasskey("123") }.exceptionOrNull()
        assertTrue(e is IllegalArgumentException)
        assertEquals("Le code de maintenance doit comporter au moins 4 caractères.", e?.message)
        assertFalse(manager.isMaintenanceInitialized())
        manager.setupPasskey("1234")
        assertTrue(manager.isMaintenanceInitialized())
    }

    @Test
    fun successResetsFailures() {
        manager.setupPasskey("2468")
        manager.verifyPasskey("0000")
        assertTrue(manager.verifyPasskey("2468") is PasskeyVerificationResult.Success)
        // One failure is followed by a success. The next failure reports 4 tries left again, not
        // 3, which shows the success cleared the counter.
        assertEquals(PasskeyVerificationResult.Failed(4, false), manager.verifyPasskey("0000"))
    }

    @Test
    fun failuresLeftThenLockoutAfterFive() {
        manager.setupPasskey("2468")
        val left = (1..4).map { manager.verifyPasskey("0000") }
        val f = PasskeyVerificationResult::Failed
        // The Boolean in Failed turns true once two or fewer tries remain. The fifth wrong code
        // returns LockedOut(300) instead of another Failed.
        assertEquals(listOf(f(4, false), f(3, false), f(2, true), f(1, true)), left)
        assertEquals(PasskeyVerificationResult.LockedOut(300), manager.verifyPasskey("0000"))
        val locked = manager.verifyPasskey("2468")
        // Even the right code is refused while locked out. The 298..300 range allows for seconds
        // that pass between the two calls.
        assertTrue(locked is PasskeyVerificationResult.LockedOut && locked.remainingSeconds in 298..300)
    }

    @Test
    fun mdmRecoveryTokenAndHash() {
        setManaged("admin_recovery_token" to "RECOVER-42")
        assertFalse(manager.isMaintenanceInitialized())
        assertEquals(
            PasskeyVerificationResult.Success("Déverrouillé via jeton de récupération ManageEngine MDM."),
            manager.verifyPasskey("RECOVER-42")
        )
        // Any admin_maintenance_hash value counts as initialized, even one like "abc" that no code
        // could match.
        setManaged("admin_maintenance_hash" to "abc")
        assertTrue(manager.isMaintenanceInitialized())

        manager.setupPasskey("2468")
        val prefs = app.getSharedPreferences("avelyq_maintenance_sec", Context.MODE_PRIVATE)
        // The managed hash is written as salt:hash. This step copies the pair the manager just
        // stored, then clears local preferences, so only the restriction can make the right code
        // succeed.
        val managedHash = prefs.getString("passkey_salt", null) + ":" + prefs.getString("passkey_hash", null)
        prefs.edit().clear().commit()
        setManaged("admin_maintenance_hash" to managedHash)
        assertTrue(manager.verifyPasskey("2468") is PasskeyVerificationResult.Success)
        assertEquals(PasskeyVerificationResult.Failed(4, false), manager.verifyPasskey("0000"))
    }
}
