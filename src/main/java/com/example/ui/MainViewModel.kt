/*
 * Drives a shared phone's screens and user actions by owning the screen, error, info and
 * authenticating flows that the UI observes, and by forwarding actions to the telephony, auth,
 * admin and sessions objects it builds. Session lifecycle changes arrive as events from the
 * sessions repository, collected in init; each event can switch the screen and always writes an
 * audit entry. Login is a redirect flow: getAuthorizationUrl builds the URL, then
 * handleOAuthRedirectUri exchanges the returned code, requires a trusted device id and asks the
 * sessions API to confirm before the beneficiary home opens, purging local state on any failure.
 * Calls, external URLs and app launches report problems through errorMessage instead of throwing,
 * and maintenance passkey checks and settings saves go through adminRepo with logging.
 */
package com.example.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.admin.AdminConfigRepository
import com.example.data.admin.PasskeyVerificationResult
import com.example.data.auth.KeycloakAuthManager
import com.example.data.model.CallCheckResult
import com.example.data.model.DeviceStatus
import com.example.data.model.LogLevel
import com.example.data.model.SessionSettings
import com.example.data.sessions.AvelyqMobileAccessDeniedException
import com.example.data.sessions.AvelyqSessionsRepository
import com.example.data.telephony.EmergencyContact
import com.example.data.telephony.TelephonyService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Properties initialize in declaration order, so telephonyService and authManager must stay
     * above the repositories that receive them as constructor arguments.
     */
    val telephonyService = TelephonyService(application.applicationContext)
    val authManager = KeycloakAuthManager()
    val adminRepo = AdminConfigRepository(application.applicationContext, telephonyService)
    /**
     * sessionsRepo gets viewModelScope, so any coroutine it launches there is cancelled when this
     * ViewModel is cleared.
     */
    val sessionsRepo = AvelyqSessionsRepository(application.applicationContext, authManager, viewModelScope)

    // Navigation & UI states
    private val _currentScreen = MutableStateFlow<AppScreen>(
        if (sessionsRepo.cleanupState.value.isLocked) AppScreen.DEVICE_CLEANUP else AppScreen.LOGIN
    )
    /**
     * The start screen is chosen once, at construction: a device whose cleanup state is still
     * locked opens on DEVICE_CLEANUP, any other on LOGIN.
     */
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Null means nothing to show; a value stays until clearMessages resets it or a later error
     * overwrites it.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _infoMessage = MutableStateFlow<String?>(null)
    val infoMessage: StateFlow<String?> = _infoMessage.asStateFlow()

    private val _isAuthenticating = MutableStateFlow(false)
    /**
     * Becomes true only once an authorization code is received, and each branch of the exchange
     * and API folds sets it back to false.
     */
    val isAuthenticating: StateFlow<Boolean> = _isAuthenticating.asStateFlow()

    // MDM Device Status
    private val _deviceStatus = MutableStateFlow(adminRepo.getDeviceStatus())
    /**
     * Read once at construction and again only in refreshDeviceStatus, which onAppForegrounded
     * calls on each return to the foreground.
     */
    val deviceStatus: StateFlow<DeviceStatus> = _deviceStatus.asStateFlow()

    // Session & Lifecycle from Repository
    val activeSession = sessionsRepo.activeSession
    /**
     * These are the repositories' own flow references, so the UI observes repository state
     * directly.
     */
    val remainingSeconds = sessionsRepo.remainingSeconds
    val inactivityWarning = sessionsRepo.inactivityWarning
    val cleanupState = sessionsRepo.cleanupState
    val settings = adminRepo.settings
    val auditLogs = adminRepo.auditLogs

    /**
     * Init blocks run after the property initializers above them, so sessionsRepo and adminRepo
     * already exist when collection starts.
     */
    init {
        // Collect events from lifecycle / session timeouts
        viewModelScope.launch {
            // collect suspends for the lifetime of viewModelScope; every branch writes an audit
            // entry, while only some change the screen.
            sessionsRepo.sessionEvent.collect { event ->
                when (event) {
                    is AvelyqSessionsRepository.SessionEvent.AutoLocked -> {
                        _currentScreen.value = AppScreen.DEVICE_CLEANUP
                        // The reason is also shown as the info message, so the cleanup screen can
                        // say why the session ended.
                        _infoMessage.value = event.reason
                        adminRepo.log(LogLevel.SECURITY, "SESSION", "Verrouillage automatique : ${event.reason}")
                    }
                    is AvelyqSessionsRepository.SessionEvent.CleanupRequired -> {
                        _currentScreen.value = AppScreen.DEVICE_CLEANUP
                        adminRepo.log(LogLevel.SECURITY, "CLEANUP", "Procédure de nettoyage déclenchée.")
                    }
                    is AvelyqSessionsRepository.SessionEvent.DeviceReady -> {
                        _currentScreen.value = AppScreen.LOGIN
                        _infoMessage.value = "Appareil nettoyé et prêt pour le prochain bénéficiaire."
                        adminRepo.log(LogLevel.ACTION, "CLEANUP", "Nettoyage terminé. Appareil disponible.")
                    }
                    is AvelyqSessionsRepository.SessionEvent.SessionWiped -> {
                        // A wipe during a locked cleanup leaves the screen on DEVICE_CLEANUP; only
                        // DeviceReady then returns to LOGIN.
                        if (!sessionsRepo.cleanupState.value.isLocked) {
                            _currentScreen.value = AppScreen.LOGIN
                        }
                        adminRepo.log(LogLevel.ACTION, "AUTH", "Session terminée et mémoire purgée.")
                    }
                    is AvelyqSessionsRepository.SessionEvent.ApiError -> {
                        // API errors post a message but leave the current screen as it is.
                        _errorMessage.value = event.message
                        adminRepo.log(LogLevel.WARN, "API", event.message)
                    }
                }
            }
        }
    }

    fun refreshDeviceStatus() {
        _deviceStatus.value = adminRepo.getDeviceStatus()
    }

    fun onUserTouchInteraction() {
        sessionsRepo.recordUserInteraction()
    }

    fun onAppBackgrounded() {
        sessionsRepo.onAppBackgrounded()
    }

    fun onAppForegrounded() {
        sessionsRepo.onAppForegrounded()
        // Re-verify MDM status
        refreshDeviceStatus()
    }

    // Start a demo beneficiary session
    fun startDemoSession(demoIndex: Int = 0) {
        // The policy check runs first, so with demo mode disabled no demo session is created and
        // the screen does not change.
        if (!settings.value.allowDemoMode) {
            _errorMessage.value = "Le mode démonstration est désactivé sur cet appareil par politique d'administration."
            return
        }
        val demoSession = authManager.createDemoSession(demoIndex)
        // The values passed below are taken from one settings snapshot.
        val currentSettings = settings.value
        sessionsRepo.startDemoSession(
            demoSession,
            currentSettings.inactivityTimeoutMinutes,
            currentSettings.backgroundLockGraceSeconds,
            currentSettings.keycloakConfig,
            currentSettings.avelyqSessionsApiUrl
        )
        // The screen switches immediately, whereas the authenticated path switches only after the
        // sessions API confirms.
        _currentScreen.value = AppScreen.BENEFICIARY_HOME
        adminRepo.log(LogLevel.ACTION, "AUTH", "Démarrage session démo (${demoSession.remainingMinutes} min allouées)")
    }

    fun getAuthorizationUrl(): String {
        return authManager.buildAuthorizationUrl(settings.value.keycloakConfig)
    }

    /**
     * An error parameter takes priority over a code; when the URI carries neither, the method
     * returns without changing any state.
     */
    fun handleOAuthRedirectUri(uri: Uri) {
        val code = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state")
        val errorParam = uri.getQueryParameter("error")

        if (errorParam != null) {
            // The local session is purged before the message is posted, so a rejected login leaves
            // no partial session behind.
            sessionsRepo.purgeLocalSession()
            _errorMessage.value = "Erreur reçue du serveur d'authentification : $errorParam"
            adminRepo.log(LogLevel.WARN, "AUTH", "Erreur retournée par Keycloak.")
            return
        }

        if (code != null) {
            // Set before launching so the UI can show progress at once, since the exchange runs
            // asynchronously.
            _isAuthenticating.value = true
            viewModelScope.launch {
                // The config is read inside the coroutine, at exchange time, not when the redirect
                // arrived.
                val config = settings.value.keycloakConfig
                
                // state is passed through unchanged; any checking of it is left to
                // exchangeAuthorizationCode.
                val exchangeResult = authManager.exchangeAuthorizationCode(code, state, config)
                // Exactly one branch runs. The success branch nests a second fold on the API
                // result: success opens BENEFICIARY_HOME; failure purges the local session and
                // shows the access-disabled text when the error is
                // AvelyqMobileAccessDeniedException or its message contains "désactivé" (any case)
                // or "403", otherwise the raw error message.
                exchangeResult.fold(
                    onSuccess = { session ->
                        val configSettings = settings.value
                        val deviceId = adminRepo.getTrustedDeviceId()
                        if (deviceId.isNullOrBlank()) {
                            // A missing or blank trusted device id rejects the login even after a
                            // successful token exchange, and the exchanged session is discarded
                            // before the API is called.
                            sessionsRepo.purgeLocalSession()
                            _isAuthenticating.value = false
                            _errorMessage.value = "Erreur : Identifiant MDM de l'appareil non configuré. Contactez l'administrateur."
                            adminRepo.log(LogLevel.SECURITY, "AUTH", "Session rejetée : device_id non configuré.")
                            // return@fold leaves only this onSuccess lambda, skipping the API call
                            // below.
                            return@fold
                        }

                        // Call the AVELYQ Mobile Sessions API
                        val apiResult = sessionsRepo.startAuthenticatedSession(
                            session,
                            deviceId,
                            configSettings.avelyqSessionsApiUrl,
                            configSettings.inactivityTimeoutMinutes,
                            configSettings.backgroundLockGraceSeconds,
                            configSettings.keycloakConfig
                        )

                        _isAuthenticating.value = false
                        apiResult.fold(
                            onSuccess = { confirmedSession ->
                                _currentScreen.value = AppScreen.BENEFICIARY_HOME
                                adminRepo.log(LogLevel.ACTION, "AUTH", "Session AVELYQ confirmée par le serveur (Durée: ${confirmedSession.remainingMinutes} min)")
                            },
                            onFailure = { err ->
                                sessionsRepo.purgeLocalSession()
                                val errMsg = if (err is AvelyqMobileAccessDeniedException || err.message?.contains("désactivé", ignoreCase = true) == true || err.message?.contains("403") == true) {
                                    "Votre accès aux téléphones AVELYQ est actuellement désactivé. Veuillez contacter l'association."
                                } else {
                                    "Ouverture de session impossible : ${err.message}"
                                }
                                _errorMessage.value = errMsg
                                adminRepo.log(LogLevel.SECURITY, "API", "Rejet session API : $errMsg")
                            }
                        )
                    },
                    onFailure = { err ->
                        sessionsRepo.purgeLocalSession()
                        _isAuthenticating.value = false
                        _errorMessage.value = "Échec d'authentification : ${err.message}"
                        adminRepo.log(LogLevel.WARN, "AUTH", "Échec échange de jeton OIDC : ${err.javaClass.simpleName}")
                    }
                )
            }
        }
    }

    fun retryCleanupSync() {
        // The URL from current settings is pushed into the repository before the retry, so a URL
        // changed since the session started is the one used.
        sessionsRepo.currentApiUrl = settings.value.avelyqSessionsApiUrl
        sessionsRepo.retryCleanupSync()
    }

    fun logout() {
        // logout itself leaves the screen unchanged; any later screen switch comes from the
        // repository events collected in init.
        viewModelScope.launch {
            val config = settings.value.keycloakConfig
            sessionsRepo.endSession(config, "Déconnexion volontaire")
        }
    }

    // Filter / evaluate numbers for calls
    fun evaluateCall(number: String): CallCheckResult {
        // Checked against current settings; every check is logged, at INFO when allowed and WARN
        // when refused.
        val check = telephonyService.checkNumber(number, settings.value)
        adminRepo.log(
            if (check.allowed) LogLevel.INFO else LogLevel.WARN,
            "CALL",
            "Contrôle appel : ${check.type.displayName} (Autorisé: ${check.allowed})"
        )
        return check
    }

    fun dialNumber(number: String): Boolean {
        val check = evaluateCall(number)
        // Only a number that is neither allowed nor an emergency is refused; for example
        // allowed=false with isEmergency=true still opens the dialer.
        if (!check.allowed && !check.isEmergency) {
            _errorMessage.value = check.reason
            return false
        }
        // The normalized number from the check is dialed, not the raw input.
        val success = telephonyService.openNativeDialer(check.normalizedNumber)
        if (!success) {
            _errorMessage.value = "Impossible d'ouvrir l'application Téléphone native."
        }
        return success
    }

    fun dialEmergency(contact: EmergencyContact) {
        // Logged before dialing, so the attempt is recorded even when no app opens. Emergency
        // contacts bypass evaluateCall and its policy check.
        adminRepo.log(LogLevel.SECURITY, "EMERGENCY", "Appel d'urgence initié vers service : ${contact.title}")
        // isVoice selects the dialer; any other contact is reached by SMS.
        val success = if (contact.isVoice) {
            telephonyService.openNativeDialer(contact.number)
        } else {
            telephonyService.openEmergencySms(contact.number)
        }
        if (!success) {
            _errorMessage.value = "Impossible d'ouvrir l'application native pour joindre le ${contact.number}."
        }
    }

    // Opens a service URL in an external browser or app
    fun openServiceUrl(url: String) {
        // Any exception from parsing or startActivity, such as no activity handling the intent,
        // becomes the error message and nothing is logged.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK is required because startActivity is called on the Application context,
                // not on an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
            // Only the host is logged, not the full URL; a URL without a host logs
            // "service-externe".
            val domain = Uri.parse(url).host ?: "service-externe"
            adminRepo.log(LogLevel.INFO, "NAV", "Lancement navigateur externe vers domaine : $domain")
        } catch (e: Exception) {
            _errorMessage.value = "Aucun navigateur ou application disponible pour ouvrir ce service."
        }
    }

    // Installed apps checker
    fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws for a package the package manager cannot find, which becomes
            // false; flags 0 asks for no extra info.
            getApplication<Application>().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getAppDisplayName(packageName: String): String {
        return try {
            val pm = getApplication<Application>().packageManager
            val info = pm.getApplicationInfo(packageName, 0)
            pm.getApplicationLabel(info).toString()
        } catch (e: Exception) {
            // When the label lookup fails, a fixed table names a few known packages and any other
            // package falls back to its package name.
            when (packageName) {
                "com.android.chrome" -> "Google Chrome"
                "com.sec.android.app.sbrowser" -> "Samsung Internet"
                "com.google.android.dialer" -> "Téléphone Google"
                "com.samsung.android.dialer" -> "Téléphone Samsung"
                "fr.poleemploi.mobile" -> "France Travail"
                "fr.cnamts.it.activity" -> "Ameli"
                "fr.caf.moncompte" -> "CAF - Mon Compte"
                else -> packageName
            }
        }
    }

    fun launchApplication(packageName: String): Boolean {
        return try {
            val pm = getApplication<Application>().packageManager
            // A null launch intent is reported as not installed, even if the package exists but
            // has no launch intent.
            val intent = pm.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                // Same NEW_TASK requirement as in openServiceUrl, since the Application context
                // starts the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getApplication<Application>().startActivity(intent)
                adminRepo.log(LogLevel.INFO, "APP", "Lancement application autorisée : $packageName")
                true
            } else {
                _errorMessage.value = "L'application $packageName n'est pas installée sur cet appareil."
                false
            }
        } catch (e: Exception) {
            _errorMessage.value = "Erreur lors du lancement de l'application : ${e.message}"
            false
        }
    }

    // Administration & Maintenance Auth Navigation
    fun navigateToAdmin() {
        // Only the screen changes here; passkey verification is the separate
        // verifyMaintenancePasskey call.
        _currentScreen.value = AppScreen.ADMIN_PANEL
    }

    /**
     * Checks run in order, so an active session wins even while the cleanup state is locked.
     */
    fun navigateToHome() {
        // Home is chosen by whether a session is active, so this method cannot open the
        // beneficiary screen without one. A cleanup-locked device goes back to its cleanup screen.
        if (activeSession.value != null) {
            _currentScreen.value = AppScreen.BENEFICIARY_HOME
        } else if (sessionsRepo.cleanupState.value.isLocked) {
            _currentScreen.value = AppScreen.DEVICE_CLEANUP
        } else {
            _currentScreen.value = AppScreen.LOGIN
        }
    }

    // Proxy for local admin maintenance activities
    fun verifyMaintenancePasskey(entered: String): PasskeyVerificationResult {
        // Verification is done by securityManager; this method only logs each outcome at a level
        // matching its severity and returns the result unchanged.
        val result = adminRepo.securityManager.verifyPasskey(entered)
        when (result) {
            is PasskeyVerificationResult.Success -> {
                adminRepo.log(LogLevel.ACTION, "ADMIN", "Accès administrateur déverrouillé avec succès.")
            }
            is PasskeyVerificationResult.Failed -> {
                adminRepo.log(LogLevel.WARN, "ADMIN", "Échec d'authentification maintenance (${result.remainingAttempts} essais restants).")
            }
            is PasskeyVerificationResult.LockedOut -> {
                adminRepo.log(LogLevel.SECURITY, "ADMIN", "Verrouillage de sécurité suite à trop d'échecs (${result.remainingSeconds}s).")
            }
            is PasskeyVerificationResult.NotInitialized -> {
                adminRepo.log(LogLevel.WARN, "ADMIN", "Tentative d'accès maintenance alors que le passkey n'est pas initialisé.")
            }
        }
        return result
    }

    fun setupMaintenancePasskey(passkey: String) {
        adminRepo.securityManager.setupPasskey(passkey)
        adminRepo.log(LogLevel.ACTION, "ADMIN", "Nouveau code de maintenance configuré avec hachage PBKDF2.")
        // isMaintenanceConfigured is set only after setupPasskey returns. Because this goes through
        // saveSettings, the "saved" info message is also posted.
        saveSettings(settings.value.copy(isMaintenanceConfigured = true))
    }

    fun saveSettings(newSettings: SessionSettings) {
        // The info message is posted as soon as updateSettings returns, whatever it did
        // internally.
        adminRepo.updateSettings(newSettings)
        _infoMessage.value = "Paramètres AVELYQ enregistrés avec succès."
    }

    fun clearAuditLogs() {
        adminRepo.clearAuditLogs()
    }

    fun clearMessages() {
        // Both messages are cleared together, so dismissing one also dismisses the other.
        _errorMessage.value = null
        _infoMessage.value = null
    }
}
