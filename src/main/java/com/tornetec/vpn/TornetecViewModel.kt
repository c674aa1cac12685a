/*
 * Holds the signed-in session and VPN control state for Compose screens. It restores or creates a
 * login token, loads locations and measures their latency, then fetches an OpenVPN profile for the
 * chosen location and hands it to the tunnel engine. Every action and background job publishes a
 * new immutable TornetecUiState copy through uiState, while the engine's status stream goes to a
 * collector that is given this view model. Network results are dropped when token changed during
 * the request, and any 401 response routes into clearSessionAndDisconnect. A connect passes
 * through a notification-permission step, then the profile fetch, then VPN permission, then a
 * timeout watch.
 */
package com.tornetec.vpn

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tornetec.vpn.data.AccountDevicesResult
import com.tornetec.vpn.data.ApiException
import com.tornetec.vpn.data.AutoConnectMode
import com.tornetec.vpn.data.NetworkException
import com.tornetec.vpn.data.TornetecApi
import com.tornetec.vpn.data.TornetecLocalStore
import com.tornetec.vpn.data.UserAccount
import com.tornetec.vpn.data.VpnLocation
import com.tornetec.vpn.data.VpnProfilePayload
import com.tornetec.vpn.vpn.TornetecOpenVpnEngine
import com.tornetec.vpn.vpn.VpnConnectionProfile
import com.tornetec.vpn.vpn.VpnTunnelState
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coroutines here run in viewModelScope, which uses the main dispatcher, so the plain var fields
 * and job handles below are updated from those coroutines without locks.
 */
class TornetecViewModel(application: Application) : AndroidViewModel(application) {
    private val api = TornetecApi(BuildConfig.API_BASE_URL)
    internal val localStore = TornetecLocalStore(application)
    /**
     * Uses ANDROID_ID only when it is present and at least four characters long. Otherwise it
     * falls back to a value derived from the model name's hashCode, which stays the same across
     * launches on the same device.
     */
    private val deviceUuid: String = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.length >= 4 } ?: "tornetec-${Build.MODEL.hashCode()}"
    /**
     * Blank parts are dropped before joining, so a manufacturer "X" with a blank model gives "X",
     * and two blank parts give "Android device".
     */
    private val deviceName: String = listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android device" }
    /**
     * Null means signed out. Each async call captures the value it started with and compares it
     * afterwards, so a logout or session reset during a request makes that request's result get
     * discarded.
     */
    private var token: String? = null
    /**
     * A validated profile that is waiting for VPN permission. startPendingProfile consumes it, and
     * disconnect, logout and session reset clear it.
     */
    private var pendingProfile: VpnProfilePayload? = null
    /**
     * Each job handle is cancelled or checked for activity before it is replaced, so at most one
     * live job of each kind is started from here. The internal handles can also be cancelled from
     * elsewhere in the module.
     */
    internal var autoConnectJob: Job? = null
    private var connectJob: Job? = null
    internal var connectTimeoutJob: Job? = null
    private var durationJob: Job? = null
    private var entitlementJob: Job? = null
    private var latencyJob: Job? = null
    private var logoutJob: Job? = null

    /**
     * Seeded from the local store so the selection, favourites, auto-connect mode and last
     * location appear before any network reply. isRestoring stays true until restoreSession
     * settles. The setter is internal so module code outside this class can publish state too.
     */
    var uiState by mutableStateOf(TornetecUiState(isRestoring = true, selectedLocationId = localStore.selectedLocationId, favoriteLocationIds = localStore.favoriteLocationIds, autoConnectMode = localStore.autoConnectMode, lastVpnLocationName = localStore.activeVpnLocationName))
        internal set

    init {
        // The engine is initialised before its status flow is collected below.
        TornetecOpenVpnEngine.init(application)
        // The collector and the session restore run as separate coroutines, so tunnel status
        // updates can arrive while restoreSession is still waiting on the network.
        viewModelScope.launch { TornetecOpenVpnEngine.status.collect(TunnelStatusCollector(this@TornetecViewModel)) }
        viewModelScope.launch { restoreSession() }
    }

    /**
     * Only this path passes autoConnect = true, so auto-connect can only happen on launch with a
     * saved session and never right after a manual login.
     */
    private suspend fun restoreSession() {
        val storedToken = localStore.loadToken()
        if (storedToken.isNullOrBlank()) {
            token = null
            uiState = uiState.copy(isRestoring = false)
            return
        }
        token = storedToken
        try {
            val user = api.me(storedToken)
            applyAuthenticatedState(storedToken, user, autoConnect = true)
        } catch (error: ApiException) {
            // A 401 wipes the saved token. Other API errors keep the token in memory, so refresh
            // can try again later.
            if (error.statusCode == 401) {
                clearSessionAndDisconnect("Your saved session has ended. Please sign in again.")
            } else {
                uiState = uiState.copy(isRestoring = false, loading = false, error = readableError(error))
            }
        } catch (error: Exception) {
            // On network-type failures the token is kept but user stays unset. If the tunnel
            // already reports CONNECTED, the entitlement monitor still starts; its local expiry
            // check is skipped while user is null.
            uiState = uiState.copy(isRestoring = false, loading = false, error = "Could not verify your saved session. ${readableError(error)}")
            if (uiState.vpnState == VpnTunnelState.CONNECTED) {
                startEntitlementMonitor()
            }
        }
    }

    fun login(username: String, password: String) {
        // Blank fields or an operation already in progress make this a no-op, so repeated taps
        // cannot start parallel logins.
        if (username.isBlank() || password.isBlank() || uiState.loading) return
        viewModelScope.launch {
            uiState = uiState.copy(loading = true, error = null)
            try {
                // The username is trimmed but the password is sent exactly as typed. The client
                // type is "tv" only when the application ID ends in ".tv".
                val response = api.login(username.trim(), password, deviceUuid, deviceName, if (BuildConfig.APPLICATION_ID.endsWith(".tv")) "tv" else "mobile")
                // token is assigned before applyAuthenticatedState runs, because that method drops
                // its result unless token still equals the token it was given.
                token = response.token
                localStore.saveToken(response.token)
                applyAuthenticatedState(response.token, response.user, autoConnect = false)
            } catch (error: Exception) {
                token = null
                localStore.clearToken()
                // A failed login replaces the whole state, which clears user and locations but
                // carries over the stored selection, favourites and auto-connect mode.
                uiState = TornetecUiState(
                    error = readableError(error),
                    selectedLocationId = localStore.selectedLocationId,
                    favoriteLocationIds = localStore.favoriteLocationIds,
                    autoConnectMode = localStore.autoConnectMode,
                )
            }
        }
    }

    /**
     * Loads locations for an account that is already verified. A 401 ends the session and returns
     * early. Any other failure keeps the user signed in with an empty location list and an error.
     * The early return on a changed token also skips the entitlement check at the end.
     */
    private suspend fun applyAuthenticatedState(activeToken: String, user: UserAccount, autoConnect: Boolean) {
        try {
            val locations = api.locations(activeToken)
            if (token != activeToken) return
            val selected = chooseSelection(locations)
            uiState = uiState.copy(
                isRestoring = false,
                loading = false,
                user = user,
                locations = locations,
                selectedLocationId = selected,
                favoriteLocationIds = localStore.favoriteLocationIds,
                error = null,
                autoConnectMode = localStore.autoConnectMode,
            )
            // Probing starts only while the tunnel is DISCONNECTED or ERROR, so a session restored
            // onto an active tunnel publishes its locations without probing them.
            startLatencyProbe(locations)
            if (autoConnect) scheduleAutoConnectIfNeeded()
        } catch (error: ApiException) {
            if (error.statusCode == 401) {
                clearSessionAndDisconnect("Your session ended. Please sign in again.")
                return
            }
            uiState = uiState.copy(
                isRestoring = false,
                loading = false,
                user = user,
                locations = emptyList(),
                error = "Signed in, but VPN locations could not be loaded. ${readableError(error)}",
            )
        } catch (error: Exception) {
            uiState = uiState.copy(
                isRestoring = false,
                loading = false,
                user = user,
                locations = emptyList(),
                error = "Signed in, but VPN locations could not be loaded. ${readableError(error)}",
            )
        }
        // Reached after success or after a non-401 failure, so a tunnel that is already up is
        // monitored even when locations failed to load.
        if (uiState.vpnState == VpnTunnelState.CONNECTED) {
            startEntitlementMonitor()
        }
    }

    /**
     * Both calls run one after another, and a failure in either one goes to
     * handleProtectedRouteError. That method clears loading or resets the whole session on a 401.
     */
    fun refresh() {
        val activeToken = token ?: return
        if (uiState.loading) return
        viewModelScope.launch {
            uiState = uiState.copy(loading = true, error = null)
            try {
                val user = api.me(activeToken)
                val locations = api.locations(activeToken)
                if (token != activeToken) return@launch
                val selected = chooseSelection(locations)
                uiState = uiState.copy(
                    loading = false,
                    user = user,
                    locations = locations,
                    selectedLocationId = selected,
                    favoriteLocationIds = localStore.favoriteLocationIds,
                )
                startLatencyProbe(locations)
            } catch (error: Exception) {
                handleProtectedRouteError(error)
            }
        }
    }

    fun selectLocation(location: VpnLocation) {
        // Selection is frozen unless the tunnel is idle (DISCONNECTED or ERROR), so the
        // highlighted location cannot drift from the one being connected.
        if (uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        localStore.selectedLocationId = location.id
        uiState = uiState.copy(error = null, selectedLocationId = location.id)
    }

    fun toggleFavorite(location: VpnLocation) {
        // The store returns the updated set, and the UI mirrors that set instead of editing its
        // own copy.
        val favorites = localStore.toggleFavoriteLocation(location.id)
        uiState = uiState.copy(favoriteLocationIds = favorites)
    }

    fun setAutoConnectMode(mode: AutoConnectMode) {
        localStore.autoConnectMode = mode
        uiState = uiState.copy(autoConnectMode = mode)
    }

    fun refreshLatencies() {
        // Re-probes the locations already loaded. It does nothing while the tunnel is busy.
        startLatencyProbe(uiState.locations)
    }

    fun quickConnect() {
        // A connect is refused while a load, a latency probe or a profile fetch is running, so
        // quick connect always decides on finished latency data.
        if (uiState.loading || uiState.latencyTesting || connectJob?.isActive == true) return
        if (uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        chooseQuickConnectLocationAndStart()
    }

    // Prefers the lowest measured latency, then the first online favourite, then the first online location.
    private fun chooseQuickConnectLocationAndStart() {
        // Status is compared without case, so "Online" and "ONLINE" both count.
        val onlineLocations = uiState.locations.filter { it.status.equals("online", ignoreCase = true) }
        if (onlineLocations.isEmpty()) {
            uiState = uiState.copy(error = "No VPN locations are currently online.")
            return
        }
        // Locations with no entry or a negative latency are excluded. With online A=80, B=-1, C
        // missing and favourites {C}, measured is [A] and A wins. With no usable latencies, C is
        // picked as the first online favourite. With no online favourite, the first online
        // location is picked.
        val measured = onlineLocations.filter { (uiState.latencyMs[it.id] ?: -1) >= 0 }
        val best = measured.minByOrNull { uiState.latencyMs[it.id] ?: Int.MAX_VALUE }
            ?: onlineLocations.firstOrNull { uiState.favoriteLocationIds.contains(it.id) }
            ?: onlineLocations.first()
        // The choice is persisted and published before connecting, and connectSelectedLocation
        // repeats its own guards.
        localStore.selectedLocationId = best.id
        uiState = uiState.copy(error = null, selectedLocationId = best.id)
        connectSelectedLocation()
    }

    /**
     * Any earlier scheduled attempt is cancelled first. Nothing is scheduled when the mode is OFF,
     * the tunnel is busy or no location is online. The mode is read once here, so changing it
     * during the delay does not affect this attempt.
     */
    private fun scheduleAutoConnectIfNeeded() {
        autoConnectJob?.cancel()
        val mode = localStore.autoConnectMode
        if (mode == AutoConnectMode.OFF) return
        if (uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        if (uiState.locations.none { it.status.equals("online", ignoreCase = true) }) return

        autoConnectJob = viewModelScope.launch {
            delay(AUTO_CONNECT_START_DELAY_MS)
            // Checked again after the delay, because a logout or a manual connect may have
            // happened within those 700 ms.
            if (!isActive || token == null || uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return@launch
            when (mode) {
                AutoConnectMode.OFF -> Unit
                AutoConnectMode.LAST_SELECTED -> {
                    // LAST_SELECTED connects to the saved location only if it is present and
                    // online. Otherwise it falls back to the same path as QUICK_CONNECT.
                    val selected = uiState.locations.any { it.id == uiState.selectedLocationId && it.status.equals("online", ignoreCase = true) }
                    if (selected) connectSelectedLocation() else waitForLatencyThenQuickConnect()
                }
                AutoConnectMode.QUICK_CONNECT -> waitForLatencyThenQuickConnect()
            }
        }
    }

    /**
     * Polls every 100 ms while a latency probe is running, giving up after 4000 ms (at most 40
     * polls). It then quick-connects with whatever latencies exist, after re-checking the session
     * and tunnel state that may have changed while waiting.
     */
    private suspend fun waitForLatencyThenQuickConnect() {
        var waited = 0L
        while (uiState.latencyTesting && waited < AUTO_CONNECT_LATENCY_WAIT_MS) {
            delay(100)
            waited += 100
        }
        if (token == null || uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        chooseQuickConnectLocationAndStart()
    }

    fun toggleVpn() {
        // CONNECTING counts as active, so toggling during setup cancels the attempt. Taps during
        // DISCONNECTING are ignored.
        when (uiState.vpnState) {
            VpnTunnelState.CONNECTED,
            VpnTunnelState.CONNECTING -> disconnectVpn()
            VpnTunnelState.DISCONNECTING -> Unit
            VpnTunnelState.DISCONNECTED,
            VpnTunnelState.ERROR -> connectSelectedLocation()
        }
    }

    private fun connectSelectedLocation() {
        if (uiState.loading || connectJob?.isActive == true) return
        if (uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        // Probing is cancelled and latencyTesting is cleared before a connect begins, even if the
        // notification prompt then defers it.
        stopLatencyProbe()

        if (notificationPermissionShouldBeRequested()) {
            // The fetch is deferred until onNotificationPermissionResult clears this flag and
            // resumes it.
            uiState = uiState.copy(error = null, needsNotificationPermission = true)
            return
        }

        beginProfileFetch()
    }

    fun onNotificationPermissionResult(granted: Boolean) {
        // The granted value is not used. Either answer marks the prompt as asked and continues the
        // connect, so a denial only stops the prompt from appearing again.
        if (!uiState.needsNotificationPermission) return
        localStore.notificationPermissionAsked = true
        uiState = uiState.copy(needsNotificationPermission = false)
        beginProfileFetch()
    }

    /**
     * Silently does nothing without a token, without a selected location in the current list, or
     * when a fetch is running or the tunnel is busy. This matters because it is also reached from
     * the notification callback after state may have changed.
     */
    private fun beginProfileFetch() {
        val activeToken = token ?: return
        val location = uiState.locations.firstOrNull { it.id == uiState.selectedLocationId } ?: return
        if (connectJob?.isActive == true || uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return

        connectJob = viewModelScope.launch {
            try {
                uiState = uiState.copy(loading = true, error = null)
                try {
                    // Only OpenVPN locations are accepted. Others fail before any network call,
                    // and error() throws IllegalStateException, which the catch below turns into a
                    // message.
                    if (!location.protocol.equals("openvpn", ignoreCase = true)) {
                        error("This VPN protocol is not supported by this build")
                    }
                    val profile = api.profile(activeToken, location.id)
                    if (token != activeToken) return@launch
                    // A profile with a blank config, username or password is rejected before it
                    // reaches the engine.
                    if (profile.config.isBlank() || profile.username.isBlank() || profile.password.isBlank()) {
                        error("VPN profile is incomplete")
                    }
                    pendingProfile = profile
                    // loading is cleared once the profile is in hand, while the VPN permission
                    // prompt may still be pending.
                    uiState = uiState.copy(loading = false, lastVpnLocationName = profile.name)
                    if (TornetecOpenVpnEngine.isPermissionGranted(getApplication())) {
                        startPendingProfile()
                    } else {
                        // The profile stays in pendingProfile until onVpnPermissionResult starts
                        // or discards it.
                        uiState = uiState.copy(vpnMessage = "VPN permission required", needsVpnPermission = true)
                    }
                } catch (error: CancellationException) {
                    // Cancellation from disconnectVpn, logout or a session reset is rethrown so it
                    // is not shown as an error.
                    throw error
                } catch (error: Exception) {
                    handleProtectedRouteError(error)
                }
            } finally {
                connectJob = null
            }
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        // Ignored unless a permission request is outstanding or a profile is pending. Both are
        // cleared by disconnect and logout.
        if (!uiState.needsVpnPermission && pendingProfile == null) return
        if (!granted) {
            pendingProfile = null
            uiState = uiState.copy(
                loading = false,
                error = "VPN permission is required to connect.",
                lastVpnLocationName = null,
                needsVpnPermission = false,
            )
            return
        }
        // If disconnect already cleared the profile, startPendingProfile returns without doing
        // anything.
        startPendingProfile()
    }

    private fun startPendingProfile() {
        // The profile is taken and cleared first, so a second permission callback cannot start it
        // twice.
        val profile = pendingProfile ?: return
        pendingProfile = null
        try {
            // The active location is recorded before connect and forgotten again if starting
            // throws. The timeout is armed only after connect returns normally.
            localStore.rememberActiveVpn(profile.id, profile.name)
            uiState = uiState.copy(loading = false, error = null, needsVpnPermission = false, lastVpnLocationName = profile.name)
            TornetecOpenVpnEngine.connect(VpnConnectionProfile(profile.id, profile.name, profile.config, profile.username, profile.password))
            startConnectTimeout()
        } catch (error: Exception) {
            localStore.clearActiveVpn()
            uiState = uiState.copy(
                loading = false,
                error = vpnStartError(error),
                lastVpnLocationName = null,
                needsVpnPermission = false,
            )
        }
    }

    /**
     * After 45 s, a tunnel still in CONNECTING is disconnected and an error is shown. Any other
     * state at that moment leaves things as they are. Disconnect, logout and a session reset
     * cancel this job.
     */
    private fun startConnectTimeout() {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = viewModelScope.launch {
            delay(CONNECT_TIMEOUT_MS)
            if (uiState.vpnState == VpnTunnelState.CONNECTING) {
                runCatching { TornetecOpenVpnEngine.disconnect() }
                uiState = uiState.copy(error = "VPN connection timed out. Check the server and try again.")
            }
        }
    }

    /**
     * Replaces any running ticker. tickDuration is given this view model and the connection start
     * time supplied by the caller.
     */
    internal fun startDurationTicker(connectedAtMillis: Long) {
        durationJob?.cancel()
        durationJob = viewModelScope.launch { tickDuration(this@TornetecViewModel, connectedAtMillis) }
    }

    internal fun stopDurationTicker() {
        durationJob?.cancel()
        durationJob = null
    }

    /**
     * Cancels pending auto-connect, an in-flight profile fetch, the pending profile, the timeout
     * and the entitlement monitor before stopping the engine. vpnState is not changed here, and an
     * engine failure only becomes an error message.
     */
    private fun disconnectVpn() {
        autoConnectJob?.cancel()
        autoConnectJob = null
        connectJob?.cancel()
        connectJob = null
        pendingProfile = null
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        stopEntitlementMonitor()
        runCatching { TornetecOpenVpnEngine.disconnect() }
            .onFailure { uiState = uiState.copy(error = it.message ?: "Unable to disconnect VPN.") }
    }

    /**
     * The token is captured before launching. A result that arrives after the session changed is
     * reported as an error instead of being delivered, and a 401 resets the session before the
     * callback runs.
     */
    fun loadDevices(onResult: (AccountDevicesResult?, String?) -> Unit) {
        val activeToken = token
        if (activeToken == null) {
            onResult(null, "Your session has ended. Please sign in again.")
            return
        }
        viewModelScope.launch {
            try {
                val result = api.devices(activeToken)
                if (token != activeToken) {
                    onResult(null, "Your session changed before the device list loaded.")
                } else {
                    onResult(result, null)
                }
            } catch (error: ApiException) {
                if (error.statusCode == 401) {
                    clearSessionAndDisconnect("Your session ended. Please sign in again.")
                    onResult(null, "Your session ended. Please sign in again.")
                } else {
                    onResult(null, readableError(error))
                }
            } catch (error: Exception) {
                onResult(null, readableError(error))
            }
        }
    }

    /**
     * Uses the same captured-token and 401 pattern as loadDevices, reporting success or failure as
     * a Boolean with a message.
     */
    fun revokeDevice(deviceId: String, onResult: (Boolean, String?) -> Unit) {
        val activeToken = token
        if (activeToken == null) {
            onResult(false, "Your session has ended. Please sign in again.")
            return
        }
        viewModelScope.launch {
            try {
                api.revokeDevice(activeToken, deviceId)
                if (token != activeToken) {
                    onResult(false, "Your session changed before the device was removed.")
                } else {
                    onResult(true, "Device removed. Its active Tornetec sessions have been signed out.")
                }
            } catch (error: ApiException) {
                if (error.statusCode == 401) {
                    clearSessionAndDisconnect("Your session ended. Please sign in again.")
                    onResult(false, "Your session ended. Please sign in again.")
                } else {
                    onResult(false, readableError(error))
                }
            } catch (error: Exception) {
                onResult(false, readableError(error))
            }
        }
    }

    /**
     * Uses the same pattern again. A 401, including one for a wrong current password if the server
     * answers that way, resets the whole session.
     */
    fun changePassword(currentPassword: String, newPassword: String, onResult: (Boolean, String?) -> Unit) {
        val activeToken = token
        if (activeToken == null) {
            onResult(false, "Your session has ended. Please sign in again.")
            return
        }
        viewModelScope.launch {
            try {
                api.changePassword(activeToken, currentPassword, newPassword)
                if (token != activeToken) {
                    onResult(false, "Your session changed before the password update completed.")
                } else {
                    onResult(true, "Password changed successfully. Other signed-in devices have been signed out.")
                }
            } catch (error: ApiException) {
                if (error.statusCode == 401) {
                    clearSessionAndDisconnect("Your session ended. Please sign in again.")
                    onResult(false, "Your session ended. Please sign in again.")
                } else {
                    onResult(false, readableError(error))
                }
            } catch (error: Exception) {
                onResult(false, readableError(error))
            }
        }
    }

    fun logout() {
        // A second tap while logout is running is ignored.
        if (logoutJob?.isActive == true) return
        logoutJob = viewModelScope.launch {
            val activeToken = token
            // The token is cleared before anything else, so every in-flight request fails its
            // token comparison and drops its result.
            token = null
            localStore.clearToken()
            pendingProfile = null
            autoConnectJob?.cancel()
            autoConnectJob = null
            connectJob?.cancel()
            connectJob = null
            connectTimeoutJob?.cancel()
            connectTimeoutJob = null
            stopEntitlementMonitor()
            stopLatencyProbe()
            stopDurationTicker()
            // loading stays true for the whole shutdown, which blocks login, refresh and connect
            // guards that check it.
            uiState = uiState.copy(
                loading = true,
                error = null,
                needsNotificationPermission = false,
                needsVpnPermission = false,
            )
            // Any state other than DISCONNECTED, including ERROR and CONNECTING, triggers a
            // disconnect and a wait of up to 6 s.
            if (uiState.vpnState != VpnTunnelState.DISCONNECTED) {
                runCatching { TornetecOpenVpnEngine.disconnect() }
                // Give the tunnel a bounded amount of time to shut down before the session is revoked.
                withTimeoutOrNull(LOGOUT_DISCONNECT_TIMEOUT_MS) { awaitDisconnectedStatus() }
            }
            localStore.clearActiveVpn()
            // The server logout uses the captured token after the tunnel is down, and its failure
            // is ignored so the local sign-out always completes.
            activeToken?.let { runCatching { api.logout(it) } }
            uiState = TornetecUiState(
                selectedLocationId = localStore.selectedLocationId,
                favoriteLocationIds = localStore.favoriteLocationIds,
                autoConnectMode = localStore.autoConnectMode,
            )
            logoutJob = null
        }
    }

    fun clearError() {
        uiState = uiState.copy(error = null)
    }

    private fun startLatencyProbe(locations: List<VpnLocation>) {
        // Probing only happens while the tunnel is idle, so it never competes with an active or
        // starting tunnel.
        if (uiState.vpnState !in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) return
        latencyJob?.cancel()
        val onlineLocations = locations.filter { it.status.equals("online", ignoreCase = true) }
        if (onlineLocations.isEmpty()) {
            // With no online locations, old latencies are cleared so quick connect cannot use
            // stale values.
            uiState = uiState.copy(latencyMs = emptyMap(), latencyTesting = false)
            latencyJob = null
            return
        }
        latencyJob = viewModelScope.launch {
            uiState = uiState.copy(latencyTesting = true)
            try {
                // At most four locations are probed at once. supervisorScope keeps a failing child
                // coroutine from cancelling its siblings.
                val semaphore = Semaphore(LATENCY_CONCURRENCY)
                val results = supervisorScope { probeLatencies(onlineLocations, semaphore) }
                // A cancelled probe never publishes, so a replacement probe's results cannot be
                // overwritten by an older one.
                if (isActive) uiState = uiState.copy(latencyMs = results, latencyTesting = false)
            } finally {
                // Only clears the handle if it still points to this coroutine, so a finishing old
                // probe does not erase its replacement's handle.
                if (latencyJob == coroutineContext[Job]) {
                    latencyJob = null
                }
            }
        }
    }

    internal fun stopLatencyProbe() {
        latencyJob?.cancel()
        latencyJob = null
        // A cancelled probe never reaches the publish step, so the testing flag has to be cleared
        // here.
        if (uiState.latencyTesting) {
            uiState = uiState.copy(latencyTesting = false)
        }
    }

    // While connected, checks expiry locally on every tick and re-validates the account with the API
    // at a slower interval; the VPN is dropped if no API check has succeeded within the grace period.
    internal fun startEntitlementMonitor() {
        // Starts only with a live session on a CONNECTED tunnel, and never twice.
        if (entitlementJob?.isActive == true || token == null || uiState.vpnState != VpnTunnelState.CONNECTED) return
        entitlementJob = viewModelScope.launch {
            // Both clocks start at launch and use elapsed time, so changing the device clock does
            // not affect the schedule. With 30 s ticks and a 5 min API interval, the first API
            // call happens on the tenth tick, at 300 s.
            var nextApiCheckAt = SystemClock.elapsedRealtime()
            var lastSuccessfulCheck = nextApiCheckAt

            while (isActive && uiState.vpnState == VpnTunnelState.CONNECTED) {
                delay(ENTITLEMENT_LOCAL_CHECK_MS)
                val currentUser = uiState.user
                // The expiry check uses wall-clock time against the cached user. An unparseable
                // expiresAt never counts as expired.
                if (currentUser != null && accountExpired(currentUser.expiresAt)) {
                    clearSessionAndDisconnect("Your Tornetec account has expired. Please renew and sign in again.")
                    break
                }

                val now = SystemClock.elapsedRealtime()
                if (now - nextApiCheckAt < ENTITLEMENT_API_CHECK_MS) continue
                // Updated even when the call fails, so retries also wait a full 5 min. After
                // failures at 300, 600 and 900 s with no success, the 900 s failure reaches the 15
                // min grace and disconnects.
                nextApiCheckAt = now
                val activeToken = token ?: break

                try {
                    val latestUser = api.me(activeToken)
                    if (token != activeToken) break
                    uiState = uiState.copy(user = latestUser)
                    lastSuccessfulCheck = SystemClock.elapsedRealtime()
                } catch (error: ApiException) {
                    if (error.statusCode == 401) {
                        clearSessionAndDisconnect("Your Tornetec account is no longer active. The VPN was disconnected.")
                        break
                    }
                } catch (error: Exception) {
                    if (now - lastSuccessfulCheck >= ENTITLEMENT_GRACE_MS) {
                        runCatching { TornetecOpenVpnEngine.disconnect() }
                        uiState = uiState.copy(error = "Tornetec could not verify your account for 15 minutes. The VPN was disconnected for safety.")
                        break
                    }
                }
            }
            // Reached when the loop ends normally. After a cancel, stopEntitlementMonitor clears
            // the handle instead.
            entitlementJob = null
        }
    }

    internal fun stopEntitlementMonitor() {
        entitlementJob?.cancel()
        entitlementJob = null
    }

    private fun handleProtectedRouteError(error: Exception) {
        // On a 401 the monitor is stopped, then the session is reset. Any other error clears
        // loading and shows a readable message.
        if (error is ApiException && error.statusCode == 401) {
            stopEntitlementMonitor()
            clearSessionAndDisconnect("Your session ended. Please sign in again.")
        } else {
            uiState = uiState.copy(loading = false, error = readableError(error))
        }
    }

    /**
     * A local-only reset that never calls the server logout. It replaces the whole state, so user,
     * locations and latencies are cleared while the stored preferences stay. It does not stop the
     * entitlement monitor, so callers inside the monitor break out afterwards.
     */
    private fun clearSessionAndDisconnect(message: String) {
        token = null
        localStore.clearToken()
        pendingProfile = null
        autoConnectJob?.cancel()
        autoConnectJob = null
        connectJob?.cancel()
        connectJob = null
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        stopLatencyProbe()
        stopDurationTicker()
        runCatching { TornetecOpenVpnEngine.disconnect() }
        localStore.clearActiveVpn()
        uiState = TornetecUiState(
            error = message,
            selectedLocationId = localStore.selectedLocationId,
            favoriteLocationIds = localStore.favoriteLocationIds,
            autoConnectMode = localStore.autoConnectMode,
        )
    }

    /**
     * Keeps the saved ID if it is still in the list, otherwise takes the first location. A saved
     * "a" with the list [b, c] gives b. An empty list stores and returns null.
     */
    private fun chooseSelection(locations: List<VpnLocation>): String? {
        val savedLocationId = localStore.selectedLocationId
        val selected = savedLocationId?.takeIf { saved -> locations.any { it.id == saved } }
            ?: locations.firstOrNull()?.id
        localStore.selectedLocationId = selected
        return selected
    }

    private fun notificationPermissionShouldBeRequested(): Boolean {
        // Below Android 13 there is no runtime notification permission, so the prompt is never
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val context = getApplication<Application>()
        val alreadyGranted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (alreadyGranted) {
            // When the permission is already granted it is marked as asked, so a later revoke is
            // not prompted again.
            localStore.notificationPermissionAsked = true
            return false
        }
        return !localStore.notificationPermissionAsked
    }

    private fun accountExpired(expiresAt: String): Boolean {
        // A date that cannot be parsed is treated as not expired.
        val expiresMillis = parseIsoMillis(expiresAt) ?: return false
        return System.currentTimeMillis() >= expiresMillis
    }

    /**
     * Tries the pattern with milliseconds first, then the one without. Both are strict and default
     * to UTC. "2030-01-31T12:00:00Z" fails the first pattern and matches the second. A parse
     * exception yields null, and null is returned when neither pattern matches.
     */
    private fun parseIsoMillis(value: String): Long? {
        return listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
        ).firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)?.time
            }.getOrNull()
        }
    }

    private fun vpnStartError(error: Exception): String {
        // Matched case-insensitively on keywords, so a message like "Failed to parse option" maps
        // to the profile-load message. Any other message is passed through, with a generic
        // fallback when there is none.
        val message = error.message.orEmpty().lowercase(Locale.ROOT)
        if (message.contains("parse") || message.contains("option") || message.contains("profile")) {
            return "This VPN profile could not be loaded by the Android client."
        }
        return error.message ?: "Unable to start VPN connection."
    }

    /**
     * The message must match exactly after trimming. Any other server text is shown unchanged.
     */
    private fun actionableMessage(message: String): String = when (message.trim()) {
        "Account disabled" -> "This Tornetec VPN account has been disabled. Email $SUPPORT_EMAIL if you think that is a mistake."
        "Account expired" -> "Your Tornetec VPN subscription has ended. Email $SUPPORT_EMAIL to renew and restore access."
        "Device limit reached" -> "You have reached the device limit on this account. Sign out on another device, or email $SUPPORT_EMAIL and we can free a slot for you."
        else -> message
    }

    /**
     * API and network exception messages are used directly. Other exceptions fall back to a
     * generic text when they have no message.
     */
    private fun readableError(error: Exception): String = when (error) {
        is ApiException -> actionableMessage(error.message)
        is NetworkException -> error.message
        else -> error.message ?: "Something went wrong. Please try again."
    }

    private companion object {
        const val LATENCY_CONCURRENCY = 4
        const val CONNECT_TIMEOUT_MS = 45_000L
        const val LOGOUT_DISCONNECT_TIMEOUT_MS = 6_000L
        const val ENTITLEMENT_LOCAL_CHECK_MS = 30_000L
        const val ENTITLEMENT_API_CHECK_MS = 5 * 60_000L
        /**
         * The 15 minutes here must match the wording of the grace-period error message in
         * startEntitlementMonitor.
         */
        const val ENTITLEMENT_GRACE_MS = 15 * 60_000L
        /**
         * The 700 ms delay gives a manual action or logout time to cancel auto-connect before it
         * fires.
         */
        const val AUTO_CONNECT_START_DELAY_MS = 700L
        const val AUTO_CONNECT_LATENCY_WAIT_MS = 4_000L
        const val SUPPORT_EMAIL = "support@vpnservice.example"
    }
}
