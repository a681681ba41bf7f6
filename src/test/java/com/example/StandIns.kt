package com.example

import android.content.Intent
import android.net.Uri
import com.example.data.model.KeycloakConfig
import com.example.data.model.SessionSettings
import com.example.ui.AppScreen
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.KeycloakStub
import stubs.SessionsApiStub

/**
 * The device id configured by default, also the key of the API stub's device table.
 */
const val DEVICE = "device-001"

/** The Keycloak and Sessions API stand-ins on 127.0.0.1, and the app's settings pointed at them. */
class StandIns {
    val keycloak = KeycloakStub()
    /**
     * Given the Keycloak stub's public key so it can check tokens; the device starts as READY.
     */
    val api = SessionsApiStub(keycloak.publicKey).apply { devices[DEVICE] = "READY" }

    /** Starts MainActivity with the settings pointed at the stand-ins. */
    fun open(deviceId: String? = DEVICE, change: (SessionSettings) -> SessionSettings = { it }) =
        launch().also { configure(it.get(), deviceId, change) }

    /** Points the settings at the stand-ins (URLs typed with a trailing slash). */
    fun configure(a: MainActivity, deviceId: String? = DEVICE, change: (SessionSettings) -> SessionSettings = { it }) {
        // Saves through the view model, then clears messages so a save confirmation is not taken
        // for a sign-in error.
        val s = a.viewModel.settings.value.copy(
            avelyqSessionsApiUrl = api.url + "/", configuredDeviceId = deviceId,
            keycloakConfig = KeycloakConfig(keycloak.url + "/", "avelyq", "avelyq-mobile", "org.avelyq.mobile://oauth2redirect", "openid")
        )
        a.viewModel.saveSettings(change(s))
        a.viewModel.clearMessages()
    }

    /** Taps the Keycloak button and follows the browser's URL on the stand-in: returns the redirect. */
    fun browse(c: ActivityController<MainActivity>): Uri {
        click(c.get(), c.get().getString(R.string.login_keycloak_btn))
        val opened = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // An HTTP call with redirects off stands in for the browser: the stub answers the
        // authorization URL with a 302 whose Location is the app's redirect.
        val request = Request.Builder().url(opened.data.toString()).build()
        OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute().use {
            assertEquals(302, it.code)
            return Uri.parse(it.header("Location"))
        }
    }

    /**
     * Delivers [redirect] to the activity as the deep link and waits for the sign-in's outcome as the
     * user sees it: the home screen or an error, both set on the main thread, then drawn.
     */
    fun deliver(c: ActivityController<MainActivity>, redirect: Uri) {
        c.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        val vm = c.get().viewModel
        // Waits for either outcome; idle then lets the resulting redraw run.
        advanceUntil { vm.currentScreen.value == AppScreen.BENEFICIARY_HOME || vm.errorMessage.value != null }
        idle()
    }

    fun signIn(c: ActivityController<MainActivity>) = deliver(c, browse(c))

    fun stop() {
        keycloak.stop()
        api.stop()
    }
}
