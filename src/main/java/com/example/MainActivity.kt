package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.data.admin.PasskeyVerificationResult
import com.example.data.model.KeycloakConfig
import com.example.ui.AppScreen
import com.example.ui.MainViewModel
import com.example.ui.OidcDiagnosticUiState
import com.example.ui.OidcDiagnosticViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The start: creates the view models and shows one plain view per screen, redrawn on the main
 * thread whenever one of their flows changes.
 */
class MainActivity : Activity() {

    private lateinit var store: ViewModelStore
    lateinit var viewModel: MainViewModel
    lateinit var diagnosticViewModel: OidcDiagnosticViewModel

    /** True while the OIDC diagnostic view is shown; redirects then go to the diagnostic. */
    var diagnosticOpen = false

    /** Set by a successful passkey check, cleared by the admin panel's back button. */
    var adminUnlocked = false

    private var note: String? = null
    private val scope = MainScope()
    private lateinit var root: LinearLayout
    private var timerView: TextView? = null
    // Field texts and boxes kept across redraws of the same view, keyed by their label.
    private val kept = HashMap<String, Any>()
    private var shown: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        val provider = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
        viewModel = provider[MainViewModel::class.java]
        diagnosticViewModel = provider[OidcDiagnosticViewModel::class.java]
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(root) })
        val vm = viewModel
        scope.launch {
            merge(
                vm.currentScreen, vm.errorMessage, vm.infoMessage, vm.isAuthenticating, vm.activeSession,
                vm.inactivityWarning, vm.settings, vm.deviceStatus, vm.auditLogs, vm.cleanupState,
                diagnosticViewModel.uiState
            ).collect { redraw() }
        }
        scope.launch { vm.remainingSeconds.collect { timerView?.text = countdown(it) } }
        redraw()
        handleRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRedirect(intent)
    }

    private fun handleRedirect(i: Intent?) {
        val uri = i?.data?.takeIf { it.scheme == "org.avelyq.mobile" } ?: return
        if (diagnosticOpen) diagnosticViewModel.handleOAuthRedirectUri(uri) else viewModel.handleOAuthRedirectUri(uri)
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded()
    }

    override fun onStop() {
        viewModel.onAppBackgrounded()
        super.onStop()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        viewModel.onUserTouchInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onRetainNonConfigurationInstance(): Any = store

    override fun onDestroy() {
        scope.cancel()
        // Kept only for a configuration change; otherwise onCleared runs on both view models.
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }

    private fun redraw() {
        val vm = viewModel
        val key = listOf(vm.currentScreen.value, diagnosticOpen, adminUnlocked, vm.settings.value.isMaintenanceConfigured)
        if (key != shown) kept.clear() else keep(root)
        shown = key
        root.removeAllViews()
        timerView = null
        val messages = listOfNotNull(vm.errorMessage.value, vm.infoMessage.value, note)
        messages.forEach { label(it) }
        if (messages.isNotEmpty()) button("Fermer le message") { note = null; vm.clearMessages(); redraw() }
        if (diagnosticOpen) diagnostic() else when (vm.currentScreen.value) {
            AppScreen.LOGIN -> login()
            AppScreen.BENEFICIARY_HOME -> home()
            AppScreen.ADMIN_PANEL -> admin()
            AppScreen.DEVICE_CLEANUP -> cleanup()
        }
    }

    private fun keep(v: View) {
        when (v) {
            is EditText -> kept[v.hint.toString()] = v.text.toString()
            is CheckBox -> kept[v.text.toString()] = v.isChecked
            is ViewGroup -> for (i in 0 until v.childCount) keep(v.getChildAt(i))
        }
    }

    private fun label(s: String) = TextView(this).apply { text = s }.also { root.addView(it) }

    private fun button(s: String, onClick: () -> Unit) =
        Button(this).apply { text = s; setOnClickListener { onClick() } }.also { root.addView(it) }

    private fun field(name: String, value: String = ""): EditText {
        label(name)
        return EditText(this).apply { hint = name; setText(kept[name] as? String ?: value) }.also { root.addView(it) }
    }

    private fun check(name: String, value: Boolean) =
        CheckBox(this).apply { text = name; isChecked = kept[name] as? Boolean ?: value }.also { root.addView(it) }

    private fun str(id: Int) = getString(id)

    private fun countdown(s: Long) = "Temps restant : %02d:%02d".format(s / 60, s % 60)

    private fun open(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            note = "Aucun navigateur disponible pour ouvrir la page de connexion."
            redraw()
        }
    }

    private fun login() {
        val vm = viewModel
        label(str(R.string.login_title))
        label(str(R.string.login_subtitle))
        if (vm.isAuthenticating.value) label("Connexion en cours…")
        button(str(R.string.login_keycloak_btn)) { open(Uri.parse(vm.getAuthorizationUrl())) }
        button(str(R.string.login_demo_btn)) { vm.startDemoSession() }
        button(str(R.string.admin_access)) { vm.navigateToAdmin() }
        if (BuildConfig.IS_OIDC_DIAGNOSTIC_BUILD) button("Diagnostic OIDC") { diagnosticOpen = true; redraw() }
    }

    private fun home() {
        val vm = viewModel
        val session = vm.activeSession.value
        label(session?.fullName ?: "")
        timerView = label(countdown(vm.remainingSeconds.value))
        if (vm.inactivityWarning.value) label("Aucune activité détectée : touchez l'écran pour garder la session ouverte.")
        if (!vm.telephonyService.getSimStatus().isReady) label(str(R.string.no_sim_warning))
        val number = field("Numéro à appeler").apply { inputType = InputType.TYPE_CLASS_PHONE }
        button(str(R.string.call_native_title)) { vm.dialNumber(number.text.toString()) }
        label(str(R.string.emergency_calls_title))
        vm.telephonyService.emergencyNumbers.forEach { c -> button("${c.number} - ${c.title}") { vm.dialEmergency(c) } }
        label("Services autorisés")
        session?.authorizedServices?.forEach { s -> s.url?.let { u -> button(s.name) { vm.openServiceUrl(u) } } ?: label(s.name) }
        label(str(R.string.restriction_authorized_packages_title))
        vm.settings.value.authorizedPackages.filter { vm.isAppInstalled(it) }
            .forEach { p -> button(vm.getAppDisplayName(p)) { vm.launchApplication(p) } }
        button(str(R.string.logout_confirm_btn)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.logout_confirmation_title)
                .setMessage(R.string.logout_confirmation_desc)
                .setPositiveButton(R.string.logout_confirm_btn) { _, _ -> vm.logout() }
                .setNegativeButton(R.string.logout_cancel_btn, null)
                .show()
        }
    }

    private fun admin() {
        val vm = viewModel
        label(str(R.string.admin_access))
        if (!vm.settings.value.isMaintenanceConfigured) {
            val code = field("Nouveau code de maintenance").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            button("Définir le code") {
                note = try {
                    vm.setupMaintenancePasskey(code.text.toString())
                    null
                } catch (e: IllegalArgumentException) {
                    e.message
                }
                redraw()
            }
        } else if (!adminUnlocked) {
            val code = field("Code de maintenance").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            button("Déverrouiller") {
                val result = vm.verifyMaintenancePasskey(code.text.toString())
                adminUnlocked = result is PasskeyVerificationResult.Success
                note = when (result) {
                    is PasskeyVerificationResult.Success -> result.message
                    is PasskeyVerificationResult.Failed -> "Code incorrect : ${result.remainingAttempts} essai(s) restant(s)."
                    is PasskeyVerificationResult.LockedOut -> "Trop d'échecs : réessayez dans ${result.remainingSeconds} s."
                    PasskeyVerificationResult.NotInitialized -> "Aucun code de maintenance n'est défini sur cet appareil."
                }
                redraw()
            }
        } else {
            settingsForm()
            deviceStatus()
            label("Journal d'audit")
            vm.auditLogs.value.forEach { label("${it.level} · ${it.category} · ${it.summary}") }
            button("Vider le journal") { vm.clearAuditLogs() }
        }
        button("Retour") { adminUnlocked = false; note = null; vm.navigateToHome(); redraw() }
    }

    private fun settingsForm() {
        val s = viewModel.settings.value
        val k = s.keycloakConfig
        val url = field(str(R.string.restriction_keycloak_url_title), k.serverUrl)
        val realm = field(str(R.string.restriction_keycloak_realm_title), k.realm)
        val client = field(str(R.string.restriction_keycloak_client_id_title), k.clientId)
        val redirect = field(str(R.string.restriction_keycloak_redirect_title), k.redirectUri)
        val scopes = field(str(R.string.restriction_keycloak_scope_title), k.scope)
        val api = field(str(R.string.restriction_api_url_title), s.avelyqSessionsApiUrl)
        val device = field(str(R.string.restriction_device_id_title), s.configuredDeviceId ?: "")
        val duration = field(str(R.string.restriction_session_duration_title), s.defaultDurationMinutes.toString())
        val idle = field(str(R.string.restriction_inactivity_title), s.inactivityTimeoutMinutes.toString())
        val grace = field(str(R.string.restriction_background_grace_title), s.backgroundLockGraceSeconds.toString())
        val surtaxed = check(str(R.string.restriction_block_surtaxed_title), s.blockSurtaxedNumbers)
        val international = check(str(R.string.restriction_allow_international_title), s.allowInternationalCalls)
        val demo = check(str(R.string.restriction_allow_demo_title), s.allowDemoMode)
        val packages = field(str(R.string.restriction_authorized_packages_title), s.authorizedPackages.joinToString(","))
        fun EditText.value() = text.toString().trim()
        button("Enregistrer") {
            val current = viewModel.settings.value
            viewModel.saveSettings(current.copy(
                defaultDurationMinutes = duration.value().toIntOrNull() ?: current.defaultDurationMinutes,
                inactivityTimeoutMinutes = idle.value().toIntOrNull() ?: current.inactivityTimeoutMinutes,
                backgroundLockGraceSeconds = grace.value().toIntOrNull() ?: current.backgroundLockGraceSeconds,
                blockSurtaxedNumbers = surtaxed.isChecked,
                allowInternationalCalls = international.isChecked,
                allowDemoMode = demo.isChecked,
                avelyqSessionsApiUrl = api.value(),
                configuredDeviceId = device.value().ifBlank { null },
                authorizedPackages = packages.value().split(",").map { it.trim() }.filter { it.isNotEmpty() },
                keycloakConfig = KeycloakConfig(url.value(), realm.value(), client.value(), redirect.value(), scopes.value())
            ))
        }
    }

    private fun deviceStatus() {
        val d = viewModel.deviceStatus.value
        label("État de l'appareil")
        label("${d.manufacturer} ${d.model}, Android ${d.osVersion} (API ${d.apiLevel})")
        label("SIM : ${d.simState}")
        label("Opérateur : ${d.carrierName}")
        label("Réseau : " + if (d.isNetworkAvailable) "disponible" else "indisponible")
        if (d.isManaged) label(str(R.string.mdm_managed_badge))
        label(d.mdmInfoMessage)
    }

    private fun cleanup() {
        val vm = viewModel
        val c = vm.cleanupState.value
        label("Nettoyage de l'appareil")
        label("${c.status.label} (${c.cleanupState.raw})")
        label(c.message)
        c.backendMessage?.let { label(it) }
        c.detailCode?.let { label("Code : $it") }
        button("Réessayer") { vm.retryCleanupSync() }
    }

    private fun diagnostic() {
        val d = diagnosticViewModel
        label("Diagnostic OIDC")
        when (val state = d.uiState.value) {
            OidcDiagnosticUiState.Idle -> label("Prêt pour un test de connexion.")
            OidcDiagnosticUiState.Authenticating -> label("Authentification en cours…")
            is OidcDiagnosticUiState.Success -> {
                label("sub : ${state.identity.sub}")
                label("Identifiant Keycloak connu : " + if (state.identity.matchesKnownKeycloakId) "oui" else "non")
                label(state.identity.statusDetail)
            }
            is OidcDiagnosticUiState.Error -> label(state.message)
        }
        button("Démarrer le diagnostic") { open(d.prepareAuthorizationUri()) }
        button("Réinitialiser") { d.resetDiagnostic() }
        button("Effacer et fermer") { d.wipeAndClose(this); diagnosticOpen = false; redraw() }
    }
}
