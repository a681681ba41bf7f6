/*
 * Opens the diagnostic view from the login screen, checks the browser request it starts, feeds
 * back a provider error redirect, then resets and wipes the diagnostic. MainActivity routes the
 * redirect to OidcDiagnosticViewModel because diagnosticOpen is true.
 */
package com.example

import android.content.Intent
import android.net.Uri
import com.example.data.auth.OidcDiagnosticManager
import com.example.ui.OidcDiagnosticUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: the OIDC diagnostic view of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class OidcDiagnosticJobTest {
    @Test
    fun diagnosticViewOpensTheBrowserShowsAProviderErrorAndResets() {
        val controller = launch()
        val a = controller.get()
        click(a, "Diagnostic OIDC")
        click(a, "Démarrer le diagnostic")
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The request must use PKCE with S256 and the manager's own redirect URI.
        assertEquals(OidcDiagnosticManager.REDIRECT_URI, browser.data!!.getQueryParameter("redirect_uri"))
        assertEquals("S256", browser.data!!.getQueryParameter("code_challenge_method"))

        val redirect = "org.avelyq.mobile://oauth2redirect?error=access_denied&error_description=Refus"
        // This redirect carries no code or state; its error and description must both appear in
        // the message.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        idle()
        assertTrue(shows(a, "Authentification refusée par Keycloak (access_denied) : Refus"))

        click(a, "Réinitialiser")
        assertTrue(shows(a, "Prêt pour un test de connexion."))
        click(a, "Démarrer le diagnostic")
        // Wiping during a started attempt must still end in Idle with the view closed.
        click(a, "Effacer et fermer")
        assertEquals(OidcDiagnosticUiState.Idle, a.diagnosticViewModel.uiState.value)
        assertFalse(shows(a, "Démarrer le diagnostic"))
    }
}
