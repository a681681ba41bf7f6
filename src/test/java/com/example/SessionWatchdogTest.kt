/*
 * Checks the watchdog of a signed-in session. Inactivity first warns and then locks, time in the
 * background past the grace period locks, and a user disabled on the server is locked at the next
 * check. An end called from a cancelled coroutine must still delete cache files. Locks are seen as
 * the DEVICE_CLEANUP screen with its message, waited for with advanceUntil.
 */
package com.example

import android.os.Looper
import com.example.ui.AppScreen
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Job 3: the watchdog of a signed-in session. The session code is instrumented so that its
 * System.currentTimeMillis() reads Robolectric's clock, which idleFor moves on with delay().
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.data.sessions", "com.example.data.model"])
class SessionWatchdogTest {
    private val s = StandIns()

    @After
    fun stop() = s.stop()

    /**
     * The idle timeout and grace period are saved before sign-in so the session starts with them.
     */
    private fun signedIn(idleMinutes: Int = 3, graceSeconds: Int = 30): ActivityController<MainActivity> {
        val c = s.open { it.copy(inactivityTimeoutMinutes = idleMinutes, backgroundLockGraceSeconds = graceSeconds) }
        s.signIn(c)
        assertEquals(AppScreen.BENEFICIARY_HOME, c.get().viewModel.currentScreen.value)
        return c
    }

    private fun lockedWith(a: MainActivity, message: String) =
        a.viewModel.currentScreen.value == AppScreen.DEVICE_CLEANUP && shows(a, message)

    @Test
    fun anIdleSessionIsWarnedThenLockedAndEndedOnTheServer() {
        val a = signedIn(idleMinutes = 1).get()
        // The warning comes first while the screen is still the home view.
        assertTrue(advanceUntil { shows(a, "Aucune activité détectée") })
        assertEquals(AppScreen.BENEFICIARY_HOME, a.viewModel.currentScreen.value)
        assertTrue(advanceUntil { lockedWith(a, "Session fermée automatiquement suite à 1 minutes d'inactivité.") })
        // After the lock, cleanup must finish with the device READY on the server.
        assertTrue(advanceUntil { a.viewModel.currentScreen.value == AppScreen.LOGIN && s.api.devices[DEVICE] == "READY" })
    }

    @Test
    fun aSessionLeftInTheBackgroundPastItsGraceIsLocked() {
        val c = signedIn(graceSeconds = 10)
        c.pause().stop()
        // Five seconds in the background is under the 10-second grace, so the session must
        // survive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        c.restart().resume()
        assertEquals(AppScreen.BENEFICIARY_HOME, c.get().viewModel.currentScreen.value)
        c.pause().stop()
        assertTrue(advanceUntil { c.get().viewModel.currentScreen.value == AppScreen.DEVICE_CLEANUP })
        c.restart().resume()
        assertTrue(lockedWith(c.get(), "suite au passage en arrière-plan"))
    }

    @Test
    fun anEndCalledFromACancelledJobStillWipesTheCache() {
        val a = launch().get()
        startDemo(a)
        val file = File(a.cacheDir, "beneficiaire.txt").apply { writeText("données") }
        // The job cancels itself before calling endSession, so endSession runs in an already
        // cancelled coroutine and must still delete the file.
        runBlocking { launch { cancel(); a.viewModel.sessionsRepo.endSession(reason = "Inactivité prolongée") }.join() }
        assertFalse(file.exists())
    }

    @Test
    fun aUserDisabledOnTheServerIsLockedAtTheNextCheck() {
        val a = signedIn().get()
        // The user is disabled on the server only after sign-in has succeeded.
        s.api.disabledSubs += s.keycloak.sub
        assertTrue(advanceUntil { lockedWith(a, "est actuellement désactivé") })
    }
}
