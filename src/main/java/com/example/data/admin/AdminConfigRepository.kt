/*
 * Builds the session settings from the platform's managed app restrictions, falling back to
 * SharedPreferences and then to built-in defaults, and exposes them as a StateFlow alongside an
 * in-memory audit log and a device status snapshot. Settings are loaded once, while the object is
 * built; updateSettings then replaces the flow value and writes the preferences. Managed
 * restrictions still take priority over those preferences the next time settings are loaded. The
 * audit log lives only in memory, newest entry first, and is capped in size.
 */
package com.example.data.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.example.data.model.AuditLogEntry
import com.example.data.model.DeviceStatus
import com.example.data.model.KeycloakConfig
import com.example.data.model.LogLevel
import com.example.data.model.SessionSettings
import com.example.data.telephony.TelephonyService
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository to manage dynamic configuration settings, local audit logs,
 * and device status monitoring within the AVELYQ Mobile app.
 */
class AdminConfigRepository(
    private val context: Context,
    private val telephonyService: TelephonyService,
    val securityManager: MaintenanceSecurityManager = MaintenanceSecurityManager(context)
) {
    companion object {
        private const val MANAGEENGINE_PACKAGE = "com.manageengine.mdm.android"
        /**
         * The audit log keeps at most this many entries; log() drops the oldest entry once the
         * list goes past it.
         */
        private const val MAX_AUDIT_LOG_ENTRIES = 100
    }

    /**
     * Must stay declared before _settings, because loadSettings() reads prefs while _settings is
     * being initialised; declaring it later would leave prefs null during that call.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("avelyq_admin_config", Context.MODE_PRIVATE)

    /**
     * Settings are read once, here at construction; a later change to managed restrictions does
     * not reach this flow until the repository is rebuilt.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<SessionSettings> = _settings.asStateFlow()

    // Audit logs stored in a simple list flow
    private val _auditLogs = MutableStateFlow<List<AuditLogEntry>>(emptyList())
    val auditLogs: StateFlow<List<AuditLogEntry>> = _auditLogs.asStateFlow()

    /**
     * This block runs after _auditLogs is initialised because it comes later in the class; moving
     * it above that field would make log() use an uninitialised flow.
     */
    init {
        // Log startup device info
        log(LogLevel.INFO, "SYSTEM", "Démarrage AVELYQ Mobile 1.0.1 (${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE})")
    }

    private fun loadSettings(): SessionSettings {
        val restrictions = securityManager.getManagedConfigurations()
        
        // Lookup order is the restriction value, then the stored preference, then the default. An
        // empty string from restrictions is not null, so it passes through here and is only
        // replaced by the blank check below.
        var serverUrl = restrictions?.getString("keycloak_server_url") ?: prefs.getString("keycloak_server_url", "https://sso.vendor.example") ?: "https://sso.vendor.example"
        var realm = restrictions?.getString("keycloak_realm") ?: prefs.getString("keycloak_realm", "avelyq") ?: "avelyq"
        var clientId = restrictions?.getString("keycloak_client_id") ?: prefs.getString("keycloak_client_id", "avelyq-mobile") ?: "avelyq-mobile"
        var redirectUri = restrictions?.getString("keycloak_redirect_uri") ?: prefs.getString("keycloak_redirect_uri", "org.avelyq.mobile://oauth2redirect") ?: "org.avelyq.mobile://oauth2redirect"

        // Auto-migrate legacy/invalid values to the standard ones
        var shouldPersistMigration = false
        // Any reset writes all four identity values to prefs, not just the one that changed,
        // including values that came from restrictions.
        if (serverUrl.isBlank() || serverUrl.contains("auth.vendor.example")) {
            serverUrl = "https://sso.vendor.example"
            shouldPersistMigration = true
        }
        if (clientId.isBlank() || clientId == "avelyq-mobile-kiosk") {
            clientId = "avelyq-mobile"
            shouldPersistMigration = true
        }
        if (realm.isBlank()) {
            realm = "avelyq"
            shouldPersistMigration = true
        }
        if (redirectUri.isBlank()) {
            redirectUri = "org.avelyq.mobile://oauth2redirect"
            shouldPersistMigration = true
        }

        // Persist migrated values
        if (shouldPersistMigration) {
            prefs.edit().apply {
                putString("keycloak_server_url", serverUrl)
                putString("keycloak_realm", realm)
                putString("keycloak_client_id", clientId)
                putString("keycloak_redirect_uri", redirectUri)
                apply()
            }
        }

        // This legacy-path migration persists on its own, separately from the identity migration
        // above.
        var avelyqApiUrl = restrictions?.getString("avelyq_api_url") ?: prefs.getString("avelyq_api_url", "https://sessions.vendor.example") ?: "https://sessions.vendor.example"
        
        // Auto-migrate legacy endpoint path "/v1/sessions"
        if (avelyqApiUrl.contains("api.vendor.example/v1/sessions")) {
            avelyqApiUrl = "https://sessions.vendor.example"
            prefs.edit().putString("avelyq_api_url", avelyqApiUrl).apply()
        }

        // The device id comes from the restriction key manageengine_device_id, then from
        // device_id, then from the stored configured_device_id; it may end up null.
        val configuredDeviceId = restrictions?.getString("manageengine_device_id")
            ?: restrictions?.getString("device_id")
            ?: prefs.getString("configured_device_id", null)

        // Number and boolean fields check containsKey, so a restriction that is set explicitly
        // wins even when it is false or 0. For authorizedPackages, " a, ,b " becomes [a, b]. An
        // empty restriction string gives an empty list, and only a null value falls back to the
        // three default packages.
        return SessionSettings(
            defaultDurationMinutes = if (restrictions != null && restrictions.containsKey("session_duration"))
                restrictions.getInt("session_duration", 30) else prefs.getInt("session_duration", 30),
            inactivityTimeoutMinutes = if (restrictions != null && restrictions.containsKey("session_inactivity"))
                restrictions.getInt("session_inactivity", 3) else prefs.getInt("session_inactivity", 3),
            backgroundLockGraceSeconds = if (restrictions != null && restrictions.containsKey("background_lock_grace"))
                restrictions.getInt("background_lock_grace", 30) else prefs.getInt("background_lock_grace", 30),
            blockSurtaxedNumbers = if (restrictions != null && restrictions.containsKey("block_surtaxed"))
                restrictions.getBoolean("block_surtaxed", true) else prefs.getBoolean("block_surtaxed", true),
            allowInternationalCalls = if (restrictions != null && restrictions.containsKey("allow_international"))
                restrictions.getBoolean("allow_international", false) else prefs.getBoolean("allow_international", false),
            allowDemoMode = if (restrictions != null && restrictions.containsKey("allow_demo_mode"))
                restrictions.getBoolean("allow_demo_mode", false) else prefs.getBoolean("allow_demo_mode", false),
            isMaintenanceConfigured = securityManager.isMaintenanceInitialized(),
            avelyqSessionsApiUrl = avelyqApiUrl,
            configuredDeviceId = configuredDeviceId,
            authorizedPackages = (if (restrictions != null && restrictions.containsKey("authorized_packages")) restrictions.getString("authorized_packages") else prefs.getString("authorized_packages", "com.samsung.android.dialer,com.google.android.dialer,com.android.chrome"))?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: listOf("com.samsung.android.dialer", "com.google.android.dialer", "com.android.chrome"),
            keycloakConfig = KeycloakConfig(
                serverUrl = serverUrl,
                realm = realm,
                clientId = clientId,
                redirectUri = redirectUri,
                scope = run {
                    // The scope string is split on spaces and commas, trimmed, and two names are
                    // dropped ignoring case. Duplicates are removed in insertion order, and openid
                    // is appended when missing. Example: "roles,email profile email" gives "email
                    // profile openid".
                    val rawScope = restrictions?.getString("keycloak_scope") ?: prefs.getString("keycloak_scope", "openid") ?: "openid"
                    val tokens = rawScope.split(" ", ",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.equals("avelyq-sessions-api", ignoreCase = true) && !it.equals("roles", ignoreCase = true) }
                        .toMutableSet()
                    if (!tokens.contains("openid")) {
                        tokens.add("openid")
                    }
                    tokens.joinToString(" ")
                }
            )
        )
    }

    /**
     * Restrictions are read again on every call, so a restriction-provided id overrides the id
     * cached in the settings flow, which may have been edited through updateSettings.
     */
    fun getTrustedDeviceId(): String? {
        val restrictions = securityManager.getManagedConfigurations()
        val mdmId = restrictions?.getString("manageengine_device_id")
            ?: restrictions?.getString("device_id")
        return mdmId ?: settings.value.configuredDeviceId
    }

    fun updateSettings(newSettings: SessionSettings) {
        // isMaintenanceConfigured is always recomputed from the security manager, and the caller's value
        // is ignored. The flow changes before prefs are written. apply() persists asynchronously.
        _settings.value = newSettings.copy(isMaintenanceConfigured = securityManager.isMaintenanceInitialized())
        prefs.edit().apply {
            putString("keycloak_server_url", newSettings.keycloakConfig.serverUrl)
            putString("keycloak_realm", newSettings.keycloakConfig.realm)
            putString("keycloak_client_id", newSettings.keycloakConfig.clientId)
            putString("keycloak_redirect_uri", newSettings.keycloakConfig.redirectUri)
            putString("keycloak_scope", newSettings.keycloakConfig.scope)
            putString("avelyq_api_url", newSettings.avelyqSessionsApiUrl)
            // A null configuredDeviceId removes the stored key, because SharedPreferences treats
            // putString with null as remove.
            putString("configured_device_id", newSettings.configuredDeviceId)
            putInt("session_duration", newSettings.defaultDurationMinutes)
            putInt("session_inactivity", newSettings.inactivityTimeoutMinutes)
            putInt("background_lock_grace", newSettings.backgroundLockGraceSeconds)
            putBoolean("block_surtaxed", newSettings.blockSurtaxedNumbers)
            putBoolean("allow_international", newSettings.allowInternationalCalls)
            putBoolean("allow_demo_mode", newSettings.allowDemoMode)
            // Joined with commas to match the comma split in loadSettings, so the list round-trips
            // on the next load.
            putString("authorized_packages", newSettings.authorizedPackages.joinToString(","))
            apply()
        }
        log(LogLevel.ACTION, "ADMIN", "Configuration des paramètres modifiée.")
    }

    /**
     * Combines the SIM state from TelephonyService, network reachability, active device admins and
     * managed restrictions into one snapshot; nothing is cached, so each call queries the system
     * services again.
     */
    fun getDeviceStatus(): DeviceStatus {
        val simStatus = telephonyService.getSimStatus()
        val isNetConnected = checkNetworkAvailability()

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val activeAdmins = dpm?.activeAdmins ?: emptyList<ComponentName>()
        
        // Picks the first active admin whose package name contains either marker ignoring case, or
        // that is device owner or profile owner. With no DevicePolicyManager, the admin list is
        // empty and this is null.
        val dpcAdmin = activeAdmins.find { admin ->
            admin.packageName.contains("manageengine", ignoreCase = true) ||
            admin.packageName.contains("mdm", ignoreCase = true) ||
            (dpm != null && dpm.isDeviceOwnerApp(admin.packageName)) ||
            (dpm != null && dpm.isProfileOwnerApp(admin.packageName))
        }

        val hasManagedConfigs = securityManager.getManagedConfigurations() != null
        // The device counts as managed when a matching admin exists or when any restrictions
        // bundle is present, even without an admin.
        val isManaged = dpcAdmin != null || hasManagedConfigs
        
        val dpcPackageName = dpcAdmin?.packageName ?: if (hasManagedConfigs) "ManageEngine MDM (AppConfig actif)" else null
        
        // Branches are checked in order: a matched admin that is device owner, any other matched
        // admin, restrictions alone, then unmanaged. An admin matched only by package name
        // therefore gets the second message.
        val mdmInfoMessage = when {
            dpcAdmin != null && dpm?.isDeviceOwnerApp(dpcAdmin.packageName) == true -> "Géré par ManageEngine MDM (Device Owner actif)"
            dpcAdmin != null -> "Géré par MDM (${dpcAdmin.packageName})"
            hasManagedConfigs -> "Configurations gérées d'entreprise détectées (AppConfig)"
            else -> "Non administré par MDM (Mode autonome de test)"
        }

        return DeviceStatus(
            manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() },
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            simState = simStatus.description,
            isSimReady = simStatus.isReady,
            carrierName = simStatus.carrier,
            isNetworkAvailable = isNetConnected,
            isManaged = isManaged,
            mdmHostApp = dpcPackageName,
            hasManagedConfigurations = hasManagedConfigs,
            mdmInfoMessage = mdmInfoMessage
        )
    }

    /**
     * Returns false as soon as the service, the active network or its capabilities are missing;
     * otherwise it returns whether the active network reports the INTERNET capability.
     */
    private fun checkNetworkAvailability(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Add a local entry to the audit log.
     */
    fun log(level: LogLevel, category: String, summary: String) {
        // The id is the first 8 characters of a random UUID, so it is shorter than a full UUID.
        val entry = AuditLogEntry(
            id = UUID.randomUUID().toString().take(8),
            timestamp = System.currentTimeMillis(),
            level = level,
            category = category,
            summary = summary
        )
        
        // A new list is assigned instead of mutating the current one, so StateFlow sees an unequal
        // value and emits it. New entries go to index 0; when the 101st is added, the last
        // (oldest) one is removed, keeping the size at 100.
        val currentLogs = _auditLogs.value.toMutableList()
        currentLogs.add(0, entry)
        
        // Cap the size of logs
        if (currentLogs.size > MAX_AUDIT_LOG_ENTRIES) {
            currentLogs.removeAt(currentLogs.lastIndex)
        }
        
        _auditLogs.value = currentLogs
    }

    /**
     * Wipe logs
     */
    fun clearAuditLogs() {
        // The log is cleared first and then written to, so afterwards it holds exactly one entry
        // recording the wipe.
        _auditLogs.value = emptyList()
        log(LogLevel.INFO, "SYSTEM", "Journal d'audit vidé par l'administrateur.")
    }
}
