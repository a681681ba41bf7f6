/*
 * Robolectric helpers for UI tests. They give telephony a SIM state and operator names, launch
 * MainActivity, drive the main looper, and find, fill in and click views by their visible text or
 * hint. Each lookup walks the whole decor view tree again, so it sees whatever the last idle()
 * laid out. openAdmin and startDemo chain these helpers from the LOGIN screen and read or change
 * state through the activity's viewModel.
 */
package com.example

import android.app.Activity
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Gives the SIM a state and an operator name (the code fails on Robolectric's null names). */
fun prepareTelephony(simState: Int = TelephonyManager.SIM_STATE_READY, carrier: String = "Orange F") {
    val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
    shadowOf(tm).apply { setSimOperatorName(carrier); setNetworkOperatorName(carrier); setSimState(simState) }
}

/** Prepares telephony, then starts MainActivity (it opens on LOGIN). */
fun launch(): ActivityController<MainActivity> {
    prepareTelephony()
    // setup() takes the activity through create, start and resume. The extra idle then drains work
    // posted to the main thread, so the first screen is laid out before a test looks for text.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds (real threads, e.g. OkHttp, included). */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) = advanceUntil(timeoutMs, stepMs = 0, done = condition)

/** Moves the main looper's clock on by [stepMs] at a time, letting real threads (OkHttp) run, until [done]. */
fun advanceUntil(timeoutMs: Long = 10_000, stepMs: Long = 500, done: () -> Boolean): Boolean {
    // The timeout is wall-clock time, not looper time. With stepMs 0, as waitFor uses it, each
    // pass only runs tasks already due and then sleeps 20 ms so background threads can post their
    // results. That gives at most about 250 checks in the default 5000 ms.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition met during the final sleep still counts as
    // success.
    return done()
}

fun allViews(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** The first text view (label, button, check box) whose text is [text], else one that contains it. */
fun findText(a: Activity, text: String): TextView? {
    val views = allViews(a.window.decorView).filterIsInstance<TextView>().filter { it !is EditText }
    // Exact matches are tried first, so a label "Code" is not shadowed by an earlier "Code de
    // maintenance". EditTexts are dropped because they are TextViews too, and their typed text
    // would otherwise match.
    return views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.contains(text) }
}

fun shows(a: Activity, text: String) = findText(a, text) != null

fun click(a: Activity, text: String) {
    val v = findText(a, text) ?: throw AssertionError("no view with text: $text")
    v.performClick()
    idle()
}

/** The edit field whose hint (its label) is [hint]. */
fun field(a: Activity, hint: String): EditText =
    allViews(a.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
        ?: throw AssertionError("no field: $hint")

fun type(a: Activity, hint: String, value: String) = field(a, hint).setText(value)

/** From LOGIN: opens the admin panel, sets [code] as passkey if none is set, and unlocks it. */
fun openAdmin(a: MainActivity, code: String = "4321") {
    click(a, a.getString(R.string.admin_access))
    // The passkey setup step is only taken when no maintenance code is configured yet, so a second
    // call in the same app state goes straight to unlocking.
    if (!a.viewModel.settings.value.isMaintenanceConfigured) {
        type(a, "Nouveau code de maintenance", code)
        click(a, "Définir le code")
    }
    type(a, "Code de maintenance", code)
    click(a, "Déverrouiller")
}

/** Turns demo mode on through saveSettings and starts a demo session (BENEFICIARY_HOME). */
fun startDemo(a: MainActivity) {
    a.viewModel.saveSettings(a.viewModel.settings.value.copy(allowDemoMode = true))
    click(a, a.getString(R.string.login_demo_btn))
}
