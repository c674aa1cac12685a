/*
 * Holds one immutable snapshot of what the app screen shows: loading flags, the user, locations
 * with favorites and latencies, auto-connect mode, tunnel status and traffic counters, and pending
 * permission prompts.
 */
package com.tornetec.vpn

import com.tornetec.vpn.data.AutoConnectMode
import com.tornetec.vpn.data.UserAccount
import com.tornetec.vpn.data.VpnLocation
import com.tornetec.vpn.vpn.VpnTunnelState

/**
 * With every field defaulted, the no-argument instance is a signed-out, disconnected state with no
 * locations, and copy() builds changed states.
 */
data class TornetecUiState(
    val isRestoring: Boolean = false,
    val loading: Boolean = false,
    val user: UserAccount? = null,
    val locations: List<VpnLocation> = emptyList(),
    val error: String? = null,
    val selectedLocationId: String? = null,
    val favoriteLocationIds: Set<String> = emptySet(),
    val latencyMs: Map<String, Int> = emptyMap(),
    val latencyTesting: Boolean = false,
    val autoConnectMode: AutoConnectMode = AutoConnectMode.OFF,
    val vpnState: VpnTunnelState = VpnTunnelState.DISCONNECTED,
    val vpnMessage: String = "Disconnected",
    val lastVpnLocationName: String? = null,
    val vpnReceivedBytes: Long = 0L,
    val vpnSentBytes: Long = 0L,
    val sessionDurationSeconds: Long = 0L,
    val needsNotificationPermission: Boolean = false,
    val needsVpnPermission: Boolean = false,
)
