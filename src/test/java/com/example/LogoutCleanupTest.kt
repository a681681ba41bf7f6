/*
 * Checks that logout passes through DEVICE_CLEANUP and returns to login only once the API stub
 * holds the device as READY again. This also holds after a refused token, and across a restart
 * while the server is unreachable or its cleanup fails. logout confirms through the dialog;
 * released waits for the login screen, the cleanup message and the server state together.
 */
package com.example

import android.app.AlertDialog
import android.os.Looper
import com.example.ui.AppScreen
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 4: logout and the mandatory cleanup before the device is lent again. */
@RunWith(RobolectricTestRunner::class)
class LogoutCleanupTest {
    private val s = StandIns()

    @After
    fun stop() = s.stop()

    private fun signedIn(): MainActivity {
        val c = s.open()
        s.signIn(c)
        return c.get()
    }

    private fun logout(a: MainActivity) {
        click(a, a.getString(R.string.logout_confirm_btn))
        // The dialog built by the home view's logout button.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.logout_confirmation_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AppScreen.DEVICE_CLEANUP, a.viewModel.currentScreen.value)
    }

    private fun released(a: MainActivity) = advanceUntil { a.viewModel.currentScreen.value == AppScreen.LOGIN } &&
        shows(a, "Appareil nettoyé et prêt pour le prochain bénéficiaire.") && s.api.devices[DEVICE] == "READY"

    @Test
    fun logoutLocksTheDeviceUntilTheServerConfirmsItsCleanup() {
        val a = signedIn()
        logout(a)
        assertTrue(released(a))
    }

    @Test
    fun aRefusedEndCallIsRetriedWithARefreshedToken() {
        val a = signedIn()
        // The end call made with the current access token is refused, so a release here means a
        // later attempt used another token.
        s.api.refusedTokens += a.viewModel.activeSession.value?.accessToken.orEmpty()
        logout(a)
        assertTrue(released(a))
    }

    @Test
    fun anUnreachableServerOrAFailedCleanupKeepsTheDeviceLockedAcrossARestartUntilARetrySucceeds() {
        val c = s.open()
        s.signIn(c)
        s.api.stop()
        logout(c.get())
        assertTrue(advanceUntil { c.get().viewModel.cleanupState.value.failClosed })
        // Destroying without a configuration change clears the store, so the relaunched activity
        // gets fresh view models and the lock must come from saved state.
        c.pause().stop().destroy()
        val a = launch().get()
        assertEquals(AppScreen.DEVICE_CLEANUP, a.viewModel.currentScreen.value)
        // Opening admin and pressing Retour must not leave the cleanup screen.
        a.viewModel.navigateToAdmin()
        idle()
        click(a, "Retour")
        assertEquals(AppScreen.DEVICE_CLEANUP, a.viewModel.currentScreen.value)

        s.api.restart()
        s.api.failCleanups = true
        click(a, "Réessayer")
        assertTrue(advanceUntil { shows(a, "Code : MDM_WIPE_FAILED") })
        // Ten more seconds after a failed cleanup bring no automatic release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(AppScreen.DEVICE_CLEANUP, a.viewModel.currentScreen.value)

        s.api.failCleanups = false
        click(a, "Réessayer")
        assertTrue(released(a))
    }
}
