/*
 * Runs one beneficiary session per device, from opening it on the server to releasing the device
 * after a server-side cleanup. startAuthenticatedSession requires the server to report the device
 * READY, opens a server session under a persisted idempotency key, and launches
 * runSessionWatchdog, which ticks once a second for expiry, inactivity and a 60-second access
 * check. Every automatic or explicit end goes through endSession: it wipes in-memory state and the
 * cache directory, persists a cleanup lock in SharedPreferences and calls
 * syncEndSessionWithServer. Cleanup polling then moves the lock through the server's cleanup
 * states, and only finishCleanupAndReleaseDevice clears it. UI state is exposed through
 * StateFlows, and one-shot notices go through a buffered SharedFlow.
 */
package com.example.data.sessions

import android.content.Context
import android.content.SharedPreferences
import com.example.data.auth.KeycloakAuthManager
import com.example.data.model.BeneficiarySession
import com.example.data.model.CleanupState
import com.example.data.model.CleanupStatus
import com.example.data.model.DeviceCleanupState
import com.example.data.model.DeviceState
import com.example.data.model.KeycloakConfig
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source of truth for beneficiary sessions, following a fail-closed approach:
 * - Verifies the terminal on the server before opening a session.
 * - Persists idempotency keys and cleanup tracking in SharedPreferences.
 * - Manages session timers and inactivity / background locks.
 * - Requires a server-side cleanup before the device is released again.
 */
class AvelyqSessionsRepository(
    private val context: Context,
    internal val authManager: KeycloakAuthManager,
    private val coroutineScope: CoroutineScope,
    internal val apiClient: AvelyqSessionsApiClient = AvelyqSessionsApiClient()
) {
    /**
     * Every persisted key of this class lives in this one file: lock and pending-sync flags,
     * server session, device and cleanup ids, both idempotency keys, the last tokens and the end
     * reason. It must be declared before _cleanupState, because property initializers run in
     * declaration order and loadInitialCleanupState reads it.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences("avelyq_session_lifecycle", Context.MODE_PRIVATE)

    /**
     * Null means no session. endSession and purgeLocalSession set it to null, and the watchdog
     * loop stops at its next pass when it finds null.
     */
    private val _activeSession = MutableStateFlow<BeneficiarySession?>(null)
    val activeSession: StateFlow<BeneficiarySession?> = _activeSession.asStateFlow()

    /**
     * The watchdog writes this once per tick as whole seconds left before expiry, clamped at 0.
     * Ending or purging a session resets it to 0.
     */
    private val _remainingSeconds = MutableStateFlow(0L)
    val remainingSeconds: StateFlow<Long> = _remainingSeconds.asStateFlow()

    /**
     * Set by the watchdog once idle time reaches the warning threshold. It is cleared by
     * recordUserInteraction, by a new session start and by end or purge.
     */
    private val _inactivityWarning = MutableStateFlow(false)
    val inactivityWarning: StateFlow<Boolean> = _inactivityWarning.asStateFlow()

    /**
     * Starts from the persisted flags, so a lock written before a process restart is visible from
     * construction onwards.
     */
    internal val _cleanupState = MutableStateFlow(loadInitialCleanupState())
    val cleanupState: StateFlow<DeviceCleanupState> = _cleanupState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is lost. The 64-slot buffer lets
     * emit return without waiting for slow collectors until the buffer fills.
     */
    private val _sessionEvent = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 64)
    val sessionEvent: SharedFlow<SessionEvent> = _sessionEvent.asSharedFlow()

    /**
     * For the timer, background and polling slots, the code cancels any previous job before
     * launching a new one, so each slot drives at most one loop.
     */
    private var timerJob: Job? = null
    private var cleanupPollingJob: Job? = null
    private var backgroundJob: Job? = null
    /**
     * Created lazily in endSession and started only after the end-session sync attempt.
     */
    private var logoutJob: Job? = null

    /**
     * Both timestamps are epoch milliseconds. The idle clock is reset on each session start and on
     * each user interaction.
     */
    private var lastUserActivityTimestamp: Long = System.currentTimeMillis()
    /**
     * This is not reset when a session starts, so a session's first access check runs once 60 s
     * have passed since the previous check or since construction.
     */
    private var lastServerCheckTimestamp: Long = System.currentTimeMillis()
    /**
     * These defaults are overwritten by both start methods. The watchdog reads the timeout and
     * onAppBackgrounded reads the grace.
     */
    private var inactivityTimeoutMinutes: Int = 3
    private var backgroundGraceSeconds: Int = 30
    /**
     * Replaced by each start call. Cleanup polling, the final device check and the watchdog's
     * access check all use whatever value it holds at that moment.
     */
    internal var currentApiUrl: String = "https://sessions.orbelle.example"
    /**
     * Set on start and cleared by endSession and purgeLocalSession. endSession falls back to it
     * when no explicit config is passed.
     */
    private var activeKeycloakConfig: KeycloakConfig? = null

    /**
     * Automatic endings emit AutoLocked with a user-facing reason before calling endSession.
     * SessionWiped signals a demo end with no server session. CleanupRequired follows the
     * persisted lock. DeviceReady follows the final release.
     */
    sealed class SessionEvent {
        data class AutoLocked(val reason: String) : SessionEvent()
        object SessionWiped : SessionEvent()
        data class CleanupRequired(val state: DeviceCleanupState) : SessionEvent()
        data class ApiError(val message: String) : SessionEvent()
        object DeviceReady : SessionEvent()
    }

    /**
     * This runs after the property initializers, so _cleanupState already holds the loaded state.
     * Here a pending end sync or a stored cleanup id alone also forces a locked LOCKED_FAIL_CLOSED
     * state, even when the lock flag is false. copy keeps the loaded deviceId.
     */
    init {
        val isLocked = prefs.getBoolean("is_device_locked_for_cleanup", false)
        val hasPendingEndSync = prefs.getBoolean("end_session_pending_sync", false)
        val cleanupId = prefs.getString("active_cleanup_id", null)
        val sessionId = prefs.getString("active_server_session_id", null)
        if (isLocked || hasPendingEndSync || cleanupId != null) {
            _cleanupState.value = _cleanupState.value.copy(
                isLocked = true,
                cleanupId = cleanupId,
                sessionId = sessionId,
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                message = "Reprise de la procédure de nettoyage sécurisée après redémarrage...",
                endSessionPending = hasPendingEndSync
            )
        }
    }

    /**
     * The status is LOCKED_FAIL_CLOSED only when the lock flag is set, and QUEUED otherwise. The
     * init block may then override this result.
     */
    private fun loadInitialCleanupState(): DeviceCleanupState {
        val isLocked = prefs.getBoolean("is_device_locked_for_cleanup", false)
        val cleanupId = prefs.getString("active_cleanup_id", null)
        val sessionId = prefs.getString("active_server_session_id", null)
        val deviceId = prefs.getString("active_device_id", null)
        val pending = prefs.getBoolean("end_session_pending_sync", false)
        return DeviceCleanupState(
            isLocked = isLocked,
            cleanupId = cleanupId,
            sessionId = sessionId,
            deviceId = deviceId,
            status = if (isLocked) CleanupStatus.LOCKED_FAIL_CLOSED else CleanupStatus.QUEUED,
            endSessionPending = pending
        )
    }

    /**
     * Starts an active secure session by first calling the API to verify the terminal.
     */
    suspend fun startAuthenticatedSession(
        session: BeneficiarySession,
        deviceId: String?,
        apiUrl: String,
        inactivityTimeout: Int = 3,
        backgroundGrace: Int = 30,
        keycloakConfig: KeycloakConfig,
        startWatchdog: Boolean = true
    ): Result<BeneficiarySession> = withContext(Dispatchers.IO) {
        // These are stored before any check, so a failed start still leaves this URL and config in
        // place for later calls.
        currentApiUrl = apiUrl
        activeKeycloakConfig = keycloakConfig

        // Returns without purging, so any existing local state is left untouched.
        if (deviceId.isNullOrBlank()) {
            return@withContext Result.failure(IllegalStateException("Erreur de sécurité : L'identifiant MDM de l'appareil n'est pas configuré."))
        }

        // A missing token purges local state before failing, because no server call can be made
        // without it.
        val accessToken = session.accessToken
        if (accessToken.isNullOrBlank()) {
            purgeLocalSession()
            return@withContext Result.failure(SecurityException("Jeton d'accès Keycloak manquant pour l'appel API."))
        }

        // Call the backend API to verify readiness
        val deviceRes = apiClient.getDevice(apiUrl, deviceId, accessToken)
        // The access-denied exception is returned unchanged so callers can test its type. Any
        // other failure is wrapped with its message, and local state is purged in both cases.
        if (deviceRes.isFailure) {
            val ex = deviceRes.exceptionOrNull()
            purgeLocalSession()
            if (ex is AvelyqMobileAccessDeniedException) {
                return@withContext Result.failure(ex)
            }
            return@withContext Result.failure(Exception("Impossible de vérifier l'état du terminal sur l'API : ${ex?.message}"))
        }

        val device = deviceRes.getOrNull()
        // A null device and any state other than READY are refused alike. The raw server state
        // goes into the message, or a fixed fallback when no device came back.
        if (device == null || device.state != DeviceState.READY) {
            purgeLocalSession()
            val stateStr = device?.state?.raw ?: "INCONNU"
            return@withContext Result.failure(IllegalStateException("Le terminal n'est pas disponible pour une session (Statut serveur : $stateStr, attendu : READY)."))
        }

        // Device is READY. We can create an active session.
        val startIdempotencyKey = getOrCreateStartSessionIdempotencyKey(deviceId)
        // The key persists until this call succeeds. A retry after a failure that did not purge,
        // or after a crash, therefore sends the same key.
        val sessionRes = apiClient.createSession(apiUrl, deviceId, accessToken, startIdempotencyKey)
        if (sessionRes.isFailure) {
            val ex = sessionRes.exceptionOrNull()
            purgeLocalSession()
            if (ex is AvelyqMobileAccessDeniedException) {
                return@withContext Result.failure(ex)
            }
            return@withContext Result.failure(Exception("Impossible d'ouvrir la session sur ORBELLE Sessions API : ${ex?.message}"))
        }

        // Cannot throw here, because the failure case has already returned.
        val serverSession = sessionRes.getOrThrow()

        // Confirmed active session with a minimum duration of 30 minutes
        val safeDuration = session.evaluationMinutes.coerceAtLeast(30)
        val nowMs = System.currentTimeMillis()
        // Example: evaluationMinutes 20 is raised to 30, so expiry = now + 30 × 60 × 1000 = now +
        // 1,800,000 ms. Multiplying by 1000L makes the result a Long.
        val expiryMs = System.currentTimeMillis() + safeDuration * 60 * 1000L

        // The server-confirmed copy carries the server session id and device id, which endSession
        // and the watchdog's access check need later.
        val finalSession = session.copy(
            startTimeMillis = nowMs,
            expiryTimeMillis = expiryMs,
            evaluationMinutes = safeDuration,
            serverSessionId = serverSession.id,
            deviceId = deviceId
        )

        // Persist active session info
        prefs.edit()
            .remove("start_session_idempotency_key")
            .putString("active_server_session_id", serverSession.id)
            .putString("active_device_id", deviceId)
            .putBoolean("is_device_locked_for_cleanup", false)
            .apply()

        // The write above drops the start key, so the next session gets a fresh one, and clears
        // the cleanup lock flag. In-memory state and timeouts are published only after that.
        _activeSession.value = finalSession
        _remainingSeconds.value = finalSession.remainingSeconds
        _inactivityWarning.value = false
        inactivityTimeoutMinutes = inactivityTimeout
        backgroundGraceSeconds = backgroundGrace
        // Inactivity is measured from the start, not from any interaction in an earlier session.
        lastUserActivityTimestamp = System.currentTimeMillis()

        // Drops a background lock still pending from before this start.
        backgroundJob?.cancel()

        // With startWatchdog false no timer job is launched, and expiry, inactivity and access
        // checks happen only when runSessionWatchdog, which is internal, is called directly.
        if (startWatchdog) {
            timerJob?.cancel()
            timerJob = coroutineScope.launch {
                runSessionWatchdog()
            }
        }

        Result.success(finalSession)
    }

    /**
     * The session is taken as given: no server check, no 30-minute floor, nothing persisted. The
     * watchdog always starts, and its access check runs only if the session carries a server id
     * and a token.
     */
    fun startDemoSession(
        session: BeneficiarySession,
        inactivityTimeout: Int = 3,
        backgroundGrace: Int = 30,
        keycloakConfig: KeycloakConfig,
        apiUrl: String
    ) {
        currentApiUrl = apiUrl
        activeKeycloakConfig = keycloakConfig
        _activeSession.value = session
        _remainingSeconds.value = session.remainingSeconds
        _inactivityWarning.value = false
        inactivityTimeoutMinutes = inactivityTimeout
        backgroundGraceSeconds = backgroundGrace
        lastUserActivityTimestamp = System.currentTimeMillis()

        timerJob?.cancel()
        timerJob = coroutineScope.launch {
            runSessionWatchdog()
        }
    }

    /**
     * Moving the timestamp restarts the idle count that the watchdog compares with the timeout.
     */
    fun recordUserInteraction() {
        lastUserActivityTimestamp = System.currentTimeMillis()
        if (_inactivityWarning.value) {
            _inactivityWarning.value = false
        }
    }

    /**
     * Without an active session this does nothing. Otherwise, with a grace of 30 the lock fires
     * after 30,000 ms unless onAppForegrounded cancels it first.
     */
    fun onAppBackgrounded() {
        if (_activeSession.value == null) return
        backgroundJob?.cancel()
        backgroundJob = coroutineScope.launch {
            delay(backgroundGraceSeconds * 1000L)
            // Checked again after the delay because the session may have ended in the meantime
            // through another path.
            if (_activeSession.value != null) {
                _sessionEvent.emit(SessionEvent.AutoLocked("Session verrouillée pour protéger vos données suite au passage en arrière-plan."))
                endSession(reason = "Application laissée en arrière-plan")
            }
        }
    }

    /**
     * Returning to the foreground both cancels the pending lock and counts as activity, so the
     * idle count restarts too.
     */
    fun onAppForegrounded() {
        backgroundJob?.cancel()
        recordUserInteraction()
    }

    /**
     * Ends when the session is null, on expiry, on inactivity timeout or on an access-denied
     * reply. Each of the last three emits AutoLocked and calls endSession first.
     */
    internal suspend fun runSessionWatchdog() {
        // This tests the scope, not this coroutine. Cancelling timerJob still ends the loop,
        // because delay throws CancellationException.
        while (coroutineScope.isActive) {
            val session = _activeSession.value ?: break
            val now = System.currentTimeMillis()
            // Integer division rounds down, so 1,500 ms left gives 1 s, and a past expiry clamps
            // to 0.
            val remainingSeconds = ((session.expiryTimeMillis - now) / 1000L).coerceAtLeast(0)
            _remainingSeconds.value = remainingSeconds

            // Emitting before endSession lets collectors show the reason before the cleanup state
            // arrives. The break is needed because endSession does not cancel the job that called
            // it.
            if (remainingSeconds <= 0) {
                _sessionEvent.emit(SessionEvent.AutoLocked("La durée allouée pour votre session est écoulée."))
                endSession(reason = "Durée de session expirée")
                break
            }

            // Check inactivity
            val idleSeconds = (now - lastUserActivityTimestamp) / 1000L
            val timeoutSeconds = inactivityTimeoutMinutes * 60L
            val warningLeadSeconds = 60L // 1 minute warning before closing

            // At or past the timeout, the session ends even if the warning was never raised.
            if (idleSeconds >= timeoutSeconds) {
                _sessionEvent.emit(SessionEvent.AutoLocked("Session fermée automatiquement suite à $inactivityTimeoutMinutes minutes d'inactivité."))
                endSession(reason = "Inactivité prolongée")
                break
            } else if (idleSeconds >= (timeoutSeconds - warningLeadSeconds).coerceAtLeast(30)) {
                if (!_inactivityWarning.value) {
                    _inactivityWarning.value = true
                }
            }

            // Check server status periodically if a serverSessionId is active
            val currentSession = _activeSession.value
            val serverId = currentSession?.serverSessionId
            val token = currentSession?.accessToken
            // Runs only for sessions that have both a server id and a token.
            if (serverId != null && !token.isNullOrBlank()) {
                val checkInterval = 60 * 1000L // Poll every 60s
                // The timestamp is updated before the call, so a failing call is retried 60 s
                // later and not on every tick.
                if (now - lastServerCheckTimestamp >= checkInterval) {
                    lastServerCheckTimestamp = now
                    val deviceId = currentSession?.deviceId ?: ""
                    val deviceRes = apiClient.getDevice(currentApiUrl, deviceId, token)
                    // Only an access denial ends the session. Other failures and a successful
                    // reply are ignored, and the session continues.
                    if (deviceRes.isFailure) {
                        val ex = deviceRes.exceptionOrNull()
                        // Two forms count as access denied: the dedicated exception, or a
                        // SecurityException whose message contains "403".
                        if (ex is AvelyqMobileAccessDeniedException || (ex is SecurityException && ex.message?.contains("403") == true)) {
                            _sessionEvent.emit(SessionEvent.AutoLocked("Votre accès aux téléphones ORBELLE est actuellement désactivé. Veuillez contacter l'association."))
                            endSession(reason = "Accès mobile désactivé (HTTP 403)")
                            break
                        }
                    }
                }
            }

            // One tick per second, which sets the precision of the countdown and of the idle
            // checks.
            delay(1000L)
        }
    }

    /**
     * Terminates the session, clears in-memory data and the cache directory,
     * then enters the mandatory cleanup wait state.
     */
    suspend fun endSession(
        explicitConfig: KeycloakConfig? = null,
        reason: String = "Déconnexion volontaire",
        autoStartPolling: Boolean = true
    ) {
        // The job running this call is skipped. Cancelling itself would make the later suspending
        // calls throw CancellationException and abort the closing sequence.
        timerJob?.takeIf { it != currentCoroutineContext()[Job] }?.cancel()
        backgroundJob?.takeIf { it != currentCoroutineContext()[Job] }?.cancel()

        // Everything is captured before memory is cleared. Missing values fall back to persisted
        // ones, which covers calls made after a restart or after a purge.
        val currentSession = _activeSession.value
        val config = explicitConfig ?: activeKeycloakConfig
        val sessionId = currentSession?.serverSessionId ?: prefs.getString("active_server_session_id", null)
        val deviceId = currentSession?.deviceId ?: prefs.getString("active_device_id", null)
        val accessToken = currentSession?.accessToken ?: prefs.getString("last_access_token", null)
        val refreshToken = currentSession?.refreshToken ?: prefs.getString("last_refresh_token", null)

        // Clear in-memory data immediately
        _activeSession.value = null
        _remainingSeconds.value = 0L
        _inactivityWarning.value = false
        activeKeycloakConfig = null
        authManager.clearPendingAuth()

        // Scrub the app cache directory, even when the calling job is already cancelled
        try {
            withContext(NonCancellable + Dispatchers.IO) {
                context.cacheDir.deleteRecursively()
            }
        } catch (e: Exception) {
            // ignore
        }
        // System.gc only asks the runtime to collect; it does not guarantee that the dropped
        // session objects are freed.
        System.gc()

        // A demo session without a server id ends here with no lock and nothing persisted. A demo
        // session that has a server id goes through the full cleanup sequence but skips the
        // Keycloak logout.
        if (currentSession?.isDemoSession == true && sessionId == null) {
            _sessionEvent.emit(SessionEvent.SessionWiped)
            return
        }

        // Mandatory backend closing sequence
        val idempotencyKey = getOrCreateEndSessionIdempotencyKey(sessionId)
        // The end key is reused while it stays persisted, so repeated endSession or
        // retryCleanupSync calls send the same key until finishCleanupAndReleaseDevice removes it.
        // This state is built fresh, so no earlier cleanup id carries over.
        val lockedState = DeviceCleanupState(
            isLocked = true,
            sessionId = sessionId,
            deviceId = deviceId,
            status = CleanupStatus.QUEUED,
            message = "Envoi de la demande de clôture au serveur ORBELLE Sessions...",
            endSessionPending = true
        )
        // Published before persistence so the UI locks at once.
        _cleanupState.value = lockedState

        // Persist the cleanup lock so it survives a restart
        val edit = prefs.edit()
            .putBoolean("is_device_locked_for_cleanup", true)
            .putBoolean("end_session_pending_sync", true)
            .putString("end_session_reason", reason)
            .putString("active_device_id", deviceId)
        // Tokens are written only when present. A null token leaves any earlier stored token in
        // place for retryCleanupSync.
        accessToken?.let { edit.putString("last_access_token", it) }
        refreshToken?.let { edit.putString("last_refresh_token", it) }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        edit.apply()

        // Sent after the lock is set, so a collector that reads cleanupState already sees it
        // locked.
        _sessionEvent.emit(SessionEvent.CleanupRequired(lockedState))

        // Start Keycloak logout if config is available
        if (currentSession != null && config != null && !currentSession.isDemoSession) {
            // Logout runs in its own job so it cannot delay the end-session sync, and starts only
            // after the end call, whose one retry needs the refresh token that logout revokes. Its
            // failures are ignored.
            logoutJob = coroutineScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                try {
                    authManager.performKeycloakLogout(currentSession, config)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        // Synchronize with the backend to mark the session complete & start device cleanup
        if (sessionId.isNullOrBlank()) {
            // Without a session id the server cannot be told, so the device stays locked and
            // fail-closed, and nothing in this method advances the lock further. Logout is still
            // started.
            _cleanupState.value = _cleanupState.value.copy(
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                message = "Identifiant de session manquant. Terminal verrouillé pour sécurité."
            )
            logoutJob?.start()
            return
        }

        // The session id is known to be non-blank here. Polling is handed on through
        // autoStartPolling.
        syncEndSessionWithServer(accessToken, refreshToken, config, sessionId, idempotencyKey, autoStartPolling)
        logoutJob?.start()
    }

    /**
     * Fetches the current cleanup status.
     * Fail-Closed rules:
     * - If the cleanup is not SUCCEEDED or the API is unreachable => keep the device locked.
     * - Release only if SUCCEEDED and the server then reports the device as READY.
     */
    suspend fun pollCleanupStatusStep(cleanupId: String, accessToken: String?) {
        // A null token is sent as an empty string. On failure only status and message change, so
        // isLocked and the last known cleanup state stay as they were.
        val statusRes = apiClient.getCleanupStatus(currentApiUrl, cleanupId, accessToken.orEmpty())
        if (statusRes.isFailure) {
            _cleanupState.value = _cleanupState.value.copy(
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                message = "Impossible de contacter l'API pour vérifier le nettoyage. Terminal verrouillé pour protéger les données."
            )
            return
        }

        val cleanup = statusRes.getOrThrow()
        // SUCCEEDED maps to CHECKING_DEVICE, not COMPLETED. COMPLETED is set only in
        // verifyDeviceReadyAndRelease once the device is READY.
        val mappedStatus = when (cleanup.state) {
            CleanupState.QUEUED -> CleanupStatus.QUEUED
            CleanupState.RUNNING -> CleanupStatus.RUNNING
            CleanupState.VERIFYING -> CleanupStatus.VERIFYING
            CleanupState.SUCCEEDED -> CleanupStatus.CHECKING_DEVICE
            CleanupState.FAILED -> CleanupStatus.FAILED
            CleanupState.UNKNOWN -> CleanupStatus.LOCKED_FAIL_CLOSED
        }

        // In the copy below, detailCode is kept only for FAILED and set to null for every other
        // state, so an old error code does not linger.
        val userMessage = when (cleanup.state) {
            CleanupState.QUEUED -> "Tâche de nettoyage en file d'attente sur le serveur..."
            CleanupState.RUNNING -> "Nettoyage MDM en cours d'exécution sur le terminal..."
            CleanupState.VERIFYING -> "Vérification de l'effacement par le serveur ORBELLE..."
            CleanupState.SUCCEEDED -> "Nettoyage réussi. Vérification finale du statut du terminal..."
            CleanupState.FAILED -> "Échec du nettoyage MDM signalé par le serveur (Code: ${cleanup.detailCode ?: "Erreur"})"
            CleanupState.UNKNOWN -> "État de nettoyage inconnu renvoyé par le serveur. Verrouillage préventif."
        }

        // Update UI State
        _cleanupState.value = _cleanupState.value.copy(
            cleanupId = cleanup.id,
            status = mappedStatus,
            cleanupState = cleanup.state,
            message = userMessage,
            detailCode = if (cleanup.state == CleanupState.FAILED) cleanup.detailCode else null
        )

        // Strict fail-closed: only a SUCCEEDED cleanup proceeds to the final device check
        if (cleanup.state == CleanupState.SUCCEEDED) {
            verifyDeviceReadyAndRelease(accessToken)
        }
    }

    /**
     * Stops when the device is unlocked or after SUCCEEDED, FAILED or UNKNOWN. A failed API call
     * leaves the cleanup state unchanged, so polling continues every 3 s. A SUCCEEDED cleanup
     * whose device check fails also ends polling with the device still locked.
     */
    fun startCleanupStatusPolling(cleanupId: String, accessToken: String) {
        cleanupPollingJob?.cancel()
        cleanupPollingJob = coroutineScope.launch {
            while (isActive && _cleanupState.value.isLocked) {
                pollCleanupStatusStep(cleanupId, accessToken)
                // After a full release, finishCleanupAndReleaseDevice has already cancelled this
                // job, so the loop ends at the next delay.
                if (_cleanupState.value.cleanupState == CleanupState.SUCCEEDED || 
                    _cleanupState.value.cleanupState == CleanupState.FAILED || 
                    _cleanupState.value.cleanupState == CleanupState.UNKNOWN) {
                    break
                }
                delay(3000L) // Poll every 3 seconds
            }
        }
    }

    /**
     * Every failure path sets LOCKED_FAIL_CLOSED with isLocked true. Only a successful READY reply
     * leads to release.
     */
    private suspend fun verifyDeviceReadyAndRelease(accessToken: String?) {
        // Prefers the id in the cleanup state and falls back to the persisted one.
        val deviceId = _cleanupState.value.deviceId ?: prefs.getString("active_device_id", null)
        if (deviceId.isNullOrBlank()) {
            _cleanupState.value = _cleanupState.value.copy(
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                isLocked = true,
                message = "Identifiant de terminal manquant pour la vérification finale. Terminal verrouillé."
            )
            return
        }

        // A null token is sent as an empty string, as in the status poll.
        val deviceRes = apiClient.getDevice(currentApiUrl, deviceId, accessToken.orEmpty())
        if (deviceRes.isSuccess) {
            val remoteDevice = deviceRes.getOrThrow()
            // The server's device state is recorded whatever it is, so the UI can show it on both
            // outcomes.
            _cleanupState.value = _cleanupState.value.copy(deviceState = remoteDevice.state)

            if (remoteDevice.state == DeviceState.READY) {
                _cleanupState.value = _cleanupState.value.copy(
                    status = CleanupStatus.COMPLETED,
                    message = "Nettoyage validé et statut terminal READY confirmé par le serveur."
                )
                finishCleanupAndReleaseDevice()
            } else {
                // Any non-READY state keeps the lock, and the raw value is shown in the message.
                _cleanupState.value = _cleanupState.value.copy(
                    status = CleanupStatus.LOCKED_FAIL_CLOSED,
                    isLocked = true,
                    message = "Le terminal n'est pas à l'état READY sur le serveur (${remoteDevice.state.raw}). Accès refusé."
                )
            }
        } else {
            // Error contacting server, keep locked
            _cleanupState.value = _cleanupState.value.copy(
                status = CleanupStatus.LOCKED_FAIL_CLOSED,
                isLocked = true,
                message = "Impossible de vérifier le statut READY du terminal sur le serveur. Maintien du verrouillage."
            )
        }
    }

    /**
     * Cancels any polling job, including the one that may be running this call, and then clears
     * the persisted lock, ids, keys and tokens. active_device_id is not in the removal list, so it
     * stays available as the fallback device id.
     */
    fun finishCleanupAndReleaseDevice() {
        timerJob?.cancel()
        backgroundJob?.cancel()
        cleanupPollingJob?.cancel()

        // Cleanup everything safely
        prefs.edit()
            .putBoolean("is_device_locked_for_cleanup", false)
            .putBoolean("end_session_pending_sync", false)
            .remove("active_server_session_id")
            .remove("active_cleanup_id")
            .remove("end_session_idempotency_key")
            .remove("end_session_reason")
            .remove("last_access_token")
            .remove("last_refresh_token")
            .apply()

        // A fresh state in which only isLocked is set explicitly.
        _cleanupState.value = DeviceCleanupState(isLocked = false)

        // emit suspends and this method does not, so the event is sent from a new coroutine. It is
        // not tied to cleanupPollingJob, which was cancelled above.
        coroutineScope.launch {
            _sessionEvent.emit(SessionEvent.DeviceReady)
        }
    }

    /**
     * A logout job that is still lazy and never started is cancelled before it runs.
     */
    fun cancelAllJobs() {
        timerJob?.cancel()
        backgroundJob?.cancel()
        cleanupPollingJob?.cancel()
        logoutJob?.cancel()
    }

    /**
     * Wipes local state only, on failed starts. It makes no server call, sets no cleanup lock, and
     * leaves the lock flags and active_device_id untouched. It also removes the start key, so the
     * next attempt generates a new one.
     */
    fun purgeLocalSession() {
        cancelAllJobs()
        _activeSession.value = null
        _remainingSeconds.value = 0L
        _inactivityWarning.value = false
        activeKeycloakConfig = null
        authManager.clearPendingAuth()
        prefs.edit()
            .remove("active_server_session_id")
            .remove("last_access_token")
            .remove("last_refresh_token")
            .remove("start_session_idempotency_key")
            .apply()
        // Unlike in endSession, the cache is deleted on the calling thread and without
        // NonCancellable.
        try {
            context.cacheDir.deleteRecursively()
        } catch (e: Exception) {
            // ignore
        }
        System.gc()
    }

    /**
     * Reads only persisted values, so it works after a restart. A pending end sync takes priority;
     * otherwise known cleanup with a stored token resumes polling, and in any other case nothing
     * happens. The returned Job lets callers wait or cancel.
     */
    fun retryCleanupSync(autoStartPolling: Boolean = true): Job {
        return coroutineScope.launch(Dispatchers.IO) {
            val sessionId = prefs.getString("active_server_session_id", null)
            val cleanupId = prefs.getString("active_cleanup_id", null)
            val accessToken = prefs.getString("last_access_token", null)
            val refreshToken = prefs.getString("last_refresh_token", null)
            val pending = prefs.getBoolean("end_session_pending_sync", false)
            val config = activeKeycloakConfig

            // The end key is looked up again and is still the one first used for this session, so
            // the server can recognize the resend.
            if (pending && !sessionId.isNullOrBlank()) {
                val idempotencyKey = getOrCreateEndSessionIdempotencyKey(sessionId)
                syncEndSessionWithServer(accessToken, refreshToken, config, sessionId, idempotencyKey, autoStartPolling)
            } else if (!cleanupId.isNullOrBlank() && !accessToken.isNullOrBlank() && autoStartPolling) {
                // Starts polling without repeating the end call, because the end call already
                // returned a cleanup id.
                startCleanupStatusPolling(cleanupId, accessToken)
            }
        }
    }

    /**
     * Persisted before use, so a retry after a crash reuses the key. It is removed after a
     * successful start or by purgeLocalSession.
     */
    private fun getOrCreateStartSessionIdempotencyKey(deviceId: String): String {
        val existing = prefs.getString("start_session_idempotency_key", null)
        if (!existing.isNullOrBlank()) return existing
        val newKey = UUID.randomUUID().toString()
        prefs.edit().putString("start_session_idempotency_key", newKey).apply()
        return newKey
    }

    /**
     * A single stored key serves whichever session is being ended, and only
     * finishCleanupAndReleaseDevice removes it.
     */
    private fun getOrCreateEndSessionIdempotencyKey(sessionId: String?): String {
        val key = prefs.getString("end_session_idempotency_key", null)
        if (!key.isNullOrBlank()) return key
        val newKey = UUID.randomUUID().toString()
        prefs.edit().putString("end_session_idempotency_key", newKey).apply()
        return newKey
    }
}
