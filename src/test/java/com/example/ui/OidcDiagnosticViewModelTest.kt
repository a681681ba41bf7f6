/*
 * Drives OidcDiagnosticViewModel through a full authorization-code round trip against
 * KeycloakStub. It also checks that a redirect missing its code, or carrying a different state,
 * ends in Error. The view model gets an OkHttpClient whose interceptor rewrites requests for
 * sso.provider.example to plain HTTP on the stub's local host and port, so the fixed issuer stays
 * reachable. The stub is stopped in finally whatever the outcome.
 */
package com.example.ui

import android.net.Uri
import com.example.data.auth.OidcDiagnosticManager
import com.example.waitFor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.KeycloakStub

@RunWith(RobolectricTestRunner::class)
class OidcDiagnosticViewModelTest {
    @Test
    fun wholeFlowAgainstTheKeycloakStandInReachesSuccess() {
        val keycloak = KeycloakStub(publicUrl = "https://sso.provider.example")
        try {
            // The diagnostic's fixed issuer is reached on this machine.
            val local = keycloak.url.toHttpUrl()
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val url = chain.request().url
                chain.proceed(
                    if (url.host != "sso.provider.example") chain.request()
                    else chain.request().newBuilder().url(url.newBuilder().scheme("http").host(local.host).port(local.port).build()).build()
                )
            }.build()
            val vm = OidcDiagnosticViewModel(OidcDiagnosticManager(httpClient = client))
            val login = Request.Builder().url(vm.prepareAuthorizationUri().toString()).build()
            // Redirects are not followed. The stub's 302 Location, which holds the code and state
            // for the app's redirect URI, is read directly and handed to the view model.
            val redirect = client.newBuilder().followRedirects(false).build().newCall(login).execute().use { it.header("Location")!! }

            vm.handleOAuthRedirectUri(Uri.parse(redirect))
            assertTrue(waitFor { vm.uiState.value !is OidcDiagnosticUiState.Authenticating })
            // On failure, the assertion message shows the actual UI state instead of null.
            assertEquals(keycloak.sub, (vm.uiState.value as? OidcDiagnosticUiState.Success)?.identity?.sub ?: vm.uiState.value.toString())
        } finally {
            keycloak.stop()
        }
    }

    @Test
    fun redirectWithoutCodeOrWithAnotherStateIsAnError() {
        val vm = OidcDiagnosticViewModel()
        vm.prepareAuthorizationUri()
        vm.handleOAuthRedirectUri(Uri.parse("org.avelyq.mobile://oauth2redirect?state=s"))
        // The missing code is reported straight away without waiting, whereas the state mismatch
        // below is awaited through waitFor.
        assertEquals(OidcDiagnosticUiState.Error("Réponse OIDC incomplète : code d'autorisation absent."), vm.uiState.value)

        vm.prepareAuthorizationUri()
        vm.handleOAuthRedirectUri(Uri.parse("org.avelyq.mobile://oauth2redirect?code=c&state=other"))
        assertTrue(waitFor { vm.uiState.value is OidcDiagnosticUiState.Error })
        assertTrue(vm.uiState.value.toString(), vm.uiState.value.toString().contains("'state'"))
    }
}
