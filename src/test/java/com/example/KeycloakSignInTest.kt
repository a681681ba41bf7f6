/*
 * Drives the browser sign-in end to end against KeycloakStub and SessionsApiStub through StandIns.
 * A good sign-in must open the beneficiary home, show the user's name and mark the device IN_USE.
 * Each refused case must show its error, stay on the login screen and open no session.
 */
package com.example

import android.net.Uri
import com.example.ui.AppScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: Keycloak sign-in checked against the Sessions API. */
@RunWith(RobolectricTestRunner::class)
class KeycloakSignInTest {
    /**
     * A new pair of servers for each test instance; stop shuts them down after every test.
     */
    private val s = StandIns()

    @After
    fun stop() = s.stop()

    @Test
    fun signInThroughTheBrowserOpensTheBeneficiaryHome() {
        val c = s.open()
        val a = c.get()
        s.signIn(c)
        assertEquals(AppScreen.BENEFICIARY_HOME, a.viewModel.currentScreen.value)
        assertTrue(shows(a, s.keycloak.name))
        assertEquals("IN_USE", s.api.devices[DEVICE])
    }

    @Test
    fun refusedSignInsShowTheirMessageAndOpenNoSession() {
        val c = s.open()
        val a = c.get()
        val vm = a.viewModel
        // clearMessages runs first so the previous round's error cannot satisfy the check.
        // redirect lets a case rewrite the URI the stub returned.
        fun refused(expected: String, redirect: (Uri) -> Uri = { it }) {
            vm.clearMessages()
            s.deliver(c, redirect(s.browse(c)))
            val error = vm.errorMessage.value ?: ""
            assertTrue(error, error.contains(expected) && shows(a, error))
            assertEquals(AppScreen.LOGIN, vm.currentScreen.value)
            assertNull(vm.activeSession.value)
        }
        refused("access_denied") { Uri.parse("org.avelyq.mobile://oauth2redirect?error=access_denied&state=x") }
        // Keeps the real authorization code but replaces state with one the app never issued.
        refused("state") { it.buildUpon().clearQuery().appendQueryParameter("code", it.getQueryParameter("code"))
            .appendQueryParameter("state", "forged").build() }
        // Reaches the same server under another host name, so the issuer no longer matches the
        // configured URL.
        s.configure(a) { it.copy(keycloakConfig = it.keycloakConfig.copy(serverUrl = s.keycloak.url.replace("127.0.0.1", "localhost"))) }
        refused("émetteur")
        s.configure(a, deviceId = null)
        refused("non configuré")
        s.configure(a)
        s.api.devices[DEVICE] = "MAINTENANCE"
        refused("MAINTENANCE")
        s.api.devices[DEVICE] = "READY"
        s.api.disabledSubs += s.keycloak.sub
        refused("désactivé")
        // None of the refusals changed the device's state on the server.
        assertEquals("READY", s.api.devices[DEVICE])
    }
}
