/*
 * Suspends until the engine's status flow emits a DISCONNECTED or ERROR state and returns that
 * status, skipping every other state.
 */
package com.tornetec.vpn

import com.tornetec.vpn.vpn.TornetecOpenVpnEngine
import com.tornetec.vpn.vpn.VpnTunnelState
import com.tornetec.vpn.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.first

internal suspend fun awaitDisconnectedStatus(): VpnTunnelStatus =
    TornetecOpenVpnEngine.status.first {
        it.state == VpnTunnelState.DISCONNECTED || it.state == VpnTunnelState.ERROR
    }
