/*
 * Runs each job through MainActivity's own buttons and fields under Robolectric, using shared
 * helpers such as launch, click, type and shows. It reads started activities from the
 * application's shadow to check the intents the app sends. Covers demo mode, calls, services and
 * apps, the maintenance code, saved settings, device status and the audit log.
 */
package com.example

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.content.RestrictionsManager
import android.telephony.TelephonyManager
import com.example.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test per job, each driven through MainActivity's own screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the next intent started and removes it from the queue; null when none was started,
     * which the surtaxed case relies on.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun demoSessionIsRefusedUntilTheAdminAllowsIt() {
        val a = launch().get()
        // Demo mode is off until an admin enables it.
        click(a, a.getString(R.string.login_demo_btn))
        assertTrue(shows(a, "Le mode démonstration est désactivé"))
        assertEquals(AppScreen.LOGIN, a.viewModel.currentScreen.value)

        openAdmin(a)
        // Clicking the checkbox by its label toggles it; Enregistrer then saves it.
        click(a, a.getString(R.string.restriction_allow_demo_title))
        click(a, "Enregistrer")
        click(a, "Retour")
        click(a, a.getString(R.string.login_demo_btn))
        assertEquals(AppScreen.BENEFICIARY_HOME, a.viewModel.currentScreen.value)
        assertTrue(shows(a, "Profil Test Standard"))
        // Either text is accepted because a second may pass between the start and the check.
        assertTrue(shows(a, "Temps restant : 29:5") || shows(a, "Temps restant : 30:00"))
    }

    @Test
    fun callsGoToTheDialerWithTheCheckedNumberOrShowTheRefusal() {
        val a = launch().get()
        startDemo(a)
        type(a, "Numéro à appeler", "+33 6 12 34 56 78")
        click(a, a.getString(R.string.call_native_title))
        val dial = started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Expects the international form rewritten to the national one with spaces removed.
        assertEquals("tel:0612345678", dial.dataString)

        type(a, "Numéro à appeler", "0899 12 34 56")
        click(a, a.getString(R.string.call_native_title))
        // A refused number starts no activity.
        assertNull(started())
        assertTrue(shows(a, "numéro surtaxé"))

        click(a, "Urgence Sourds")
        val sms = started()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:114", sms.dataString)

        // From here startActivity fails when nothing resolves the intent, so the emergency button
        // shows its failure message.
        shadowOf(app).checkActivities(true)
        click(a, "SAMU")
        assertTrue(shows(a, "Impossible d'ouvrir l'application native pour joindre le 15."))
    }

    @Test
    fun servicesOpenTheirPageAndInstalledAuthorizedAppsLaunch() {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName("com.android.chrome", "com.android.chrome.Main")
        // A launcher activity is registered for the package so isAppInstalled accepts it and the
        // home view shows its button.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val a = launch().get()
        startDemo(a)

        click(a, "France Travail")
        val web = started()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.francetravail.fr", web.dataString)

        click(a, a.viewModel.getAppDisplayName("com.android.chrome"))
        assertEquals(main, started().component)
    }

    @Test
    fun maintenancePasskeyIsSetThenChecked() {
        val a = launch().get()
        click(a, a.getString(R.string.admin_access))
        type(a, "Nouveau code de maintenance", "12")
        click(a, "Définir le code")
        assertTrue(shows(a, "au moins 4 caractères"))

        type(a, "Nouveau code de maintenance", "4321")
        click(a, "Définir le code")
        type(a, "Code de maintenance", "9999")
        click(a, "Déverrouiller")
        // After one wrong code, 4 attempts remain and the settings form stays hidden.
        assertTrue(shows(a, "4 essai(s) restant(s)"))
        assertFalse(shows(a, a.getString(R.string.restriction_keycloak_url_title)))

        type(a, "Code de maintenance", "4321")
        click(a, "Déverrouiller")
        assertTrue(shows(a, a.getString(R.string.restriction_keycloak_url_title)))
    }

    @Test
    fun savedSettingsAreShownByANewActivity() {
        val first = launch()
        val a = first.get()
        openAdmin(a)
        type(a, a.getString(R.string.restriction_keycloak_realm_title), "permanence-nord")
        type(a, a.getString(R.string.restriction_device_id_title), "DEV-42")
        click(a, "Enregistrer")
        // Destroying clears the store, so the second activity's view models must read the saved
        // settings.
        first.pause().stop().destroy()

        val b = launch().get()
        openAdmin(b)
        assertEquals("permanence-nord", field(b, b.getString(R.string.restriction_keycloak_realm_title)).text.toString())
        assertEquals("DEV-42", field(b, b.getString(R.string.restriction_device_id_title)).text.toString())
    }

    @Test
    fun deviceStatusIsShownAndRefreshedOnForeground() {
        val rm = app.getSystemService(RestrictionsManager::class.java)
        shadowOf(rm).setApplicationRestrictions(Bundle())
        val c = launch()
        val a = c.get()
        openAdmin(a)
        assertTrue(shows(a, "Carte SIM active"))
        assertTrue(shows(a, "Opérateur : Orange F"))
        assertTrue(shows(a, a.getString(R.string.mdm_managed_badge)))

        prepareTelephony(TelephonyManager.SIM_STATE_ABSENT)
        // The stop and start cycle runs onStart, and onAppForegrounded then reports the SIM
        // change.
        c.pause().stop().start().resume()
        idle()
        assertTrue(shows(a, "Aucune carte SIM insérée"))
    }

    @Test
    fun auditLogIsListedAndClearingLeavesOneEntry() {
        val a = launch().get()
        openAdmin(a)
        // Unlocking through openAdmin is itself logged.
        assertTrue(shows(a, "ACTION · ADMIN · Accès administrateur déverrouillé"))
        click(a, "Vider le journal")
        // Clearing leaves exactly one entry, which records the clearing.
        assertEquals(1, a.viewModel.auditLogs.value.size)
        assertTrue(shows(a, "Journal d'audit vidé"))
        assertFalse(shows(a, "Accès administrateur déverrouillé"))
    }
}
