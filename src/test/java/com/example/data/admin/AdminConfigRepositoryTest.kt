/*
 * Checks how AdminConfigRepository layers its settings: managed app restrictions override values
 * stored in SharedPreferences, which override built-in defaults. Each load() builds a fresh
 * repository over the same application, so anything written earlier, whether through
 * updateSettings or direct preference edits, has to be read back by the next instance. The file
 * also checks that stored legacy values are replaced and saved back, and how the scope string is
 * cleaned.
 */
package com.example.data.admin

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import com.example.data.telephony.TelephonyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminConfigRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preference file the repository reads, so edits made here before load() act as
     * previously stored settings.
     */
    private val prefs = app.getSharedPreferences("avelyq_admin_config", Context.MODE_PRIVATE)

    private fun load() = AdminConfigRepository(app, TelephonyService(app)).settings.value

    private fun setManaged(b: Bundle) =
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).setApplicationRestrictions(b)

    @Test
    fun managedOverStoredOverDefaults() {
        val d = load()
        assertEquals("https://sso.vendor.example", d.keycloakConfig.serverUrl)
        assertEquals("avelyq", d.keycloakConfig.realm)
        assertEquals("https://sessions.vendor.example", d.avelyqSessionsApiUrl)
        assertEquals(30, d.defaultDurationMinutes)
        assertFalse(d.allowDemoMode)
        assertNull(d.configuredDeviceId)

        AdminConfigRepository(app, TelephonyService(app)).updateSettings(d.copy(
            defaultDurationMinutes = 45, allowDemoMode = true, configuredDeviceId = "dev-local",
            keycloakConfig = d.keycloakConfig.copy(realm = "stored")))
        val s = load()
        assertEquals(listOf("stored", "dev-local"), listOf(s.keycloakConfig.realm, s.configuredDeviceId))
        assertEquals(45, s.defaultDurationMinutes)
        assertTrue(s.allowDemoMode)

        // Managed values win for realm, demo mode and device id. The stored duration of 45
        // survives because no restriction sets it. When both device_id and manageengine_device_id
        // are present, the result shows that manageengine_device_id is the one used.
        setManaged(Bundle().apply {
            putString("keycloak_realm", "managed")
            putBoolean("allow_demo_mode", false)
            putString("device_id", "dev-mdm")
            putString("manageengine_device_id", "dev-me")
        })
        val m = load()
        assertEquals(listOf("managed", "dev-me"), listOf(m.keycloakConfig.realm, m.configuredDeviceId))
        assertEquals(45, m.defaultDurationMinutes)
        assertFalse(m.allowDemoMode)
    }

    @Test
    fun legacyValuesAreMigratedAndPersisted() {
        // Four cases are stored here. The blank realm falls back to the default. The legacy server
        // URL, client id and API URL are rewritten to current values, and the closing prefs checks
        // show they are also written back to storage.
        prefs.edit()
            .putString("keycloak_server_url", "https://auth.vendor.example/auth")
            .putString("keycloak_client_id", "avelyq-mobile-kiosk")
            .putString("keycloak_realm", " ")
            .putString("avelyq_api_url", "https://api.vendor.example/v1/sessions")
            .commit()
        val s = load()
        assertEquals("https://sso.vendor.example", s.keycloakConfig.serverUrl)
        assertEquals("avelyq-mobile", s.keycloakConfig.clientId)
        assertEquals("avelyq", s.keycloakConfig.realm)
        assertEquals("https://sessions.vendor.example", s.avelyqSessionsApiUrl)
        assertEquals("https://sso.vendor.example", prefs.getString("keycloak_server_url", null))
        assertEquals("avelyq-mobile", prefs.getString("keycloak_client_id", null))
        assertEquals("https://sessions.vendor.example", prefs.getString("avelyq_api_url", null))
    }

    @Test
    fun scopeIsCleanedAndKeepsOpenid() {
        // Commas and spaces both separate scopes. "roles", "Roles" and "AVELYQ-SESSIONS-API" are
        // dropped and the duplicate "email" collapses. The managed case shows that openid is
        // appended when it is absent.
        prefs.edit().putString("keycloak_scope", "roles,email openid AVELYQ-SESSIONS-API email").commit()
        assertEquals("email openid", load().keycloakConfig.scope)
        setManaged(Bundle().apply { putString("keycloak_scope", "Roles profile") })
        assertEquals("profile openid", load().keycloakConfig.scope)
    }
}
