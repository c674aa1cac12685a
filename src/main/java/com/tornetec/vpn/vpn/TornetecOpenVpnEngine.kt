/*
 * Tracks one OpenVPN tunnel for the whole process and publishes its state as a StateFlow. init
 * must run first: it stores the application context and registers this object as a VpnStatus state
 * and byte-count listener. connect turns the profile's config text into a temporary OpenVPN
 * profile, marks the status CONNECTING and asks the library to launch it. disconnect marks
 * DISCONNECTING and binds to OpenVPNService to call stopVPN. From then on the library's
 * updateState and updateByteCount callbacks drive the status, mapping connection levels and log
 * text onto VpnTunnelState values and readable messages.
 */
package com.tornetec.vpn.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.IOException
import java.io.StringReader

/**
 * Process-wide OpenVPN controller.
 *
 * Keeps a single tunnel; each connection is loaded as a temporary OpenVPN profile.
 */
object TornetecOpenVpnEngine : VpnStatus.StateListener, VpnStatus.ByteCountListener {

    private const val TAG = "TornetecOpenVpn"

    /**
     * Written by connect, disconnect and the library callbacks; the default VpnTunnelStatus() is
     * also the reset value used after a finished disconnect.
     */
    private val _status = MutableStateFlow(VpnTunnelStatus())

    /** Current process-wide tunnel state. */
    val status: StateFlow<VpnTunnelStatus> = _status.asStateFlow()

    private lateinit var appContext: Context
    /**
     * While false, connect and disconnect fail their check with IllegalStateException.
     */
    private var initialized = false

    /** Initializes the process-wide OpenVPN controller. */
    fun init(context: Context) {
        // Repeated calls are ignored, so the listeners are registered once and the first context
        // is the one kept.
        if (initialized) return

        // The application context is stored so this singleton never holds on to an Activity passed
        // by a caller.
        appContext = context.applicationContext

        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)

        initialized = true
    }

    /** True only when this process currently holds VPN consent. */
    fun isPermissionGranted(context: Context): Boolean = VpnService.prepare(context) == null

    /** Starts a VPN connection and returns as soon as OpenVPN has been asked to start. */
    @Synchronized
    @Throws(ConfigParser.ConfigParseError::class, IOException::class)
    fun connect(connection: VpnConnectionProfile) {
        check(initialized) { "VPN engine is not initialized" }

        // Only one OpenVPN tunnel may be starting or active at a time.
        check(_status.value.state in setOf(VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR)) {
            "A VPN connection is already starting or active"
        }

        // Parse errors propagate to the caller as declared in @Throws, before the status has been
        // touched, so a bad config leaves the previous DISCONNECTED or ERROR state in place.
        val parser = ConfigParser().apply {
            parseConfig(StringReader(connection.config))
        }
        val profile = parser.convertProfile().apply {
            mName = connection.name
            mUsername = connection.username
            mPassword = connection.password

            // Keep the TUN device across reconnects.
            mPersistTun = true

            // Block address families the tunnel does not route.
            mBlockUnusedAddressFamilies = true
        }

        ProfileManager.setTemporaryProfile(appContext, profile)
        // CONNECTING is published before the launch, so a second connect call fails the state
        // check even before the library reports anything.
        _status.value = VpnTunnelStatus(
            state = VpnTunnelState.CONNECTING,
            message = "Connecting to ${connection.name}…"
        )

        // Returns without waiting; all further progress arrives through updateState.
        VPNLaunchHelper.startOpenVpn(
            profile,
            appContext,
            "tornetec",
            false
        )

        Log.d(TAG, "OpenVPN start requested for ${connection.name}")
    }

    /** Requests a disconnect; success is published by VpnStatus after the library tears down. */
    @Synchronized
    fun disconnect() {
        check(initialized) { "VPN engine is not initialized" }

        val currentState = _status.value.state
        // Repeated disconnects are no-ops; CONNECTING, CONNECTED and ERROR all go on to request a
        // stop.
        if (currentState == VpnTunnelState.DISCONNECTED || currentState == VpnTunnelState.DISCONNECTING) {
            return
        }

        _status.value = _status.value.copy(
            state = VpnTunnelState.DISCONNECTING,
            message = "Disconnecting…"
        )

        val intent = Intent(appContext, OpenVPNService::class.java).apply {
            action = "de.blinkt.openvpn.START_SERVICE"
        }

        // One-shot connection: it makes a single stop attempt and then unbinds itself in finally.
        val connection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                try {
                    val service = IOpenVPNServiceInternal.Stub.asInterface(binder)

                    // VpnStatus, not this callback, reports the final DISCONNECTED state. With no
                    // tunnel left to stop, none will come, so the status is reset here.
                    if (service?.stopVPN(false) != true) _status.value = VpnTunnelStatus()
                } catch (exception: Exception) {
                    Log.e(TAG, "Unable to stop OpenVPN", exception)
                    // A failing stopVPN call, for example a remote exception, leaves the tunnel
                    // state unknown, so ERROR is shown instead of staying in DISCONNECTING.
                    _status.value = VpnTunnelStatus(
                        state = VpnTunnelState.ERROR,
                        message = "Unable to disconnect VPN"
                    )
                } finally {
                    // unbindService throws if the connection is no longer registered, so that
                    // failure is swallowed.
                    runCatching {
                        appContext.unbindService(this)
                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }

        // A SecurityException or similar from bindService is logged and treated the same as a
        // false result.
        val bound = runCatching {
            // BIND_AUTO_CREATE, so the binding also connects when the service has already stopped.
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrElse { exception ->
            Log.e(TAG, "Unable to bind OpenVPN service", exception)
            false
        }

        // Without a binding onServiceConnected never runs, so the status is reset here.
        // unbindService is still attempted because a failed bind can leave the connection
        // registered.
        if (!bound) {
            runCatching {
                appContext.unbindService(connection)
            }
            _status.value = VpnTunnelStatus()
        }
    }

    /**
     * Uses copy of the previous status for most levels, so byte counts survive a state change.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        val previousStatus = _status.value
        val diagnosticMessage = diagnosticMessage(state, logmessage)

        val status = when (level) {
            ConnectionStatus.LEVEL_CONNECTED -> previousStatus.copy(
                state = VpnTunnelState.CONNECTED,
                message = "Connected"
            )

            // Example: level SERVER_REPLIED with state "AUTH" and no log message gives diagnostic
            // text "auth", which matches no rule, so the message becomes "Authenticating…".
            ConnectionStatus.LEVEL_START,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> previousStatus.copy(
                state = VpnTunnelState.CONNECTING,
                message = diagnosticMessage ?: when (state?.uppercase()) {
                    "TCP_CONNECT" -> "Contacting VPN server…"
                    "RESOLVE" -> "Resolving VPN server…"
                    "AUTH" -> "Authenticating…"
                    "GET_CONFIG" -> "Receiving VPN settings…"
                    "ASSIGN_IP", "ADD_ROUTES" -> "Configuring secure tunnel…"
                    "RECONNECTING" -> "Network changed — reconnecting…"
                    else -> "Connecting…"
                }
            )

            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> previousStatus.copy(
                state = VpnTunnelState.CONNECTING,
                message = "Waiting for VPN authentication…"
            )

            ConnectionStatus.LEVEL_NONETWORK -> previousStatus.copy(
                state = VpnTunnelState.CONNECTING,
                message = "Waiting for network — VPN will reconnect automatically"
            )

            ConnectionStatus.LEVEL_AUTH_FAILED -> previousStatus.copy(
                state = VpnTunnelState.ERROR,
                message = "OpenVPN authentication failed"
            )

            // Order matters: an intended disconnect resets cleanly, and an earlier ERROR is kept
            // so its message is not overwritten. Example: previously CONNECTED with log
            // "Connection timed out" gives ERROR "VPN connection timed out".
            ConnectionStatus.LEVEL_NOTCONNECTED -> when {
                previousStatus.state == VpnTunnelState.DISCONNECTING -> VpnTunnelStatus()
                previousStatus.state == VpnTunnelState.ERROR -> previousStatus
                diagnosticMessage != null -> VpnTunnelStatus(VpnTunnelState.ERROR, diagnosticMessage)
                previousStatus.state == VpnTunnelState.CONNECTING -> VpnTunnelStatus(
                    state = VpnTunnelState.ERROR,
                    message = "VPN connection ended before it was established"
                )
                else -> VpnTunnelStatus()
            }

            ConnectionStatus.LEVEL_VPNPAUSED -> previousStatus.copy(
                state = VpnTunnelState.CONNECTING,
                message = "VPN paused — waiting to reconnect"
            )

            else -> {
                // Unlisted levels only become an error while still connecting and when the text is
                // recognized; otherwise the status is left unchanged.
                if (diagnosticMessage != null && previousStatus.state == VpnTunnelState.CONNECTING) {
                    previousStatus.copy(
                        state = VpnTunnelState.ERROR,
                        message = diagnosticMessage
                    )
                } else {
                    previousStatus
                }
            }
        }

        _status.value = status

        Log.d(TAG, "state=$state level=$level message=$logmessage")
    }

    /**
     * Deliberately empty; the connected profile's UUID is not tracked.
     */
    override fun setConnectedVPN(uuid: String?) {
    }

    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        // update retries on contention, so a concurrent status write from updateState is not lost.
        // inBytes and outBytes are running totals clamped at zero; the per-interval diffs are
        // ignored.
        _status.update { it.copy(
            receivedBytes = inBytes.coerceAtLeast(0L),
            sentBytes = outBytes.coerceAtLeast(0L)
        ) }
    }

    /**
     * Joins state and log message in lowercase and returns the first matching rule's message, or
     * null when nothing matches. Example: "TLS Error: TLS handshake failed" contains "tls" and
     * "error" and yields the TLS message. Text with both "auth failed" and "tls" yields the
     * authentication message because that rule comes first.
     */
    private fun diagnosticMessage(state: String?, logmessage: String?): String? {
        val text = listOfNotNull(state, logmessage)
            .joinToString(separator = " ")
            .lowercase()

        // Empty input gives null, so callers fall back to their level-based default messages.
        if (text.isBlank()) return null

        return when {
            "auth_failed" in text ||
            "auth failed" in text ||
            "authentication failed" in text -> "OpenVPN authentication failed"

            "tls" in text && (
                    "error" in text ||
                            "handshake" in text ||
                            "failed" in text
                    ) -> "VPN TLS handshake failed"

            "cannot resolve" in text ||
            "could not resolve" in text ||
            "name or service not known" in text ||
            "host not found" in text -> "VPN server hostname could not be resolved"

            "connection refused" in text -> "VPN server refused the connection"

            "network is unreachable" in text ||
            "no route to host" in text -> "VPN server is unreachable from this network"

            "timed out" in text ||
            "timeout" in text -> "VPN connection timed out"

            "certificate" in text && (
                    "verify" in text ||
                            "expired" in text ||
                            "failed" in text
                    ) -> "VPN certificate verification failed"

            else -> null
        }
    }
}
