/*
 * Mirrors each tunnel status into the view model's uiState, then starts or stops the view model's
 * background work by state. On CONNECTED it cancels pending connect-timeout and auto-connect jobs,
 * stops the latency probe, and starts the duration ticker and entitlement monitor. On DISCONNECTED
 * or ERROR it cancels the timeout, stops the ticker and monitor, clears the stored active VPN and
 * zeroes the duration.
 */
package com.tornetec.vpn

import com.tornetec.vpn.vpn.VpnTunnelState
import com.tornetec.vpn.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelStatusCollector(private val viewModel: TornetecViewModel) : FlowCollector<VpnTunnelStatus> {
    override suspend fun emit(value: VpnTunnelStatus) {
        // Only DISCONNECTED clears the shown location name; every other state keeps the current
        // name or falls back to the one held in localStore.
        val locationName = when (value.state) {
            VpnTunnelState.DISCONNECTED -> null
            else -> viewModel.uiState.lastVpnLocationName
                ?: viewModel.localStore.activeVpnLocationName
        }
        viewModel.uiState = viewModel.uiState.copy(
            vpnState = value.state,
            vpnMessage = value.message,
            lastVpnLocationName = locationName,
            vpnReceivedBytes = value.receivedBytes,
            vpnSentBytes = value.sentBytes
        )
        when (value.state) {
            VpnTunnelState.CONNECTED -> {
                viewModel.connectTimeoutJob?.cancel()
                viewModel.connectTimeoutJob = null
                viewModel.autoConnectJob?.cancel()
                viewModel.autoConnectJob = null
                viewModel.stopLatencyProbe()
                // The ticker counts from the connect time returned by ensureActiveVpnConnectedAt,
                // not from this emission.
                viewModel.startDurationTicker(viewModel.localStore.ensureActiveVpnConnectedAt())
                viewModel.startEntitlementMonitor()
            }
            VpnTunnelState.DISCONNECTED, VpnTunnelState.ERROR -> {
                viewModel.connectTimeoutJob?.cancel()
                viewModel.connectTimeoutJob = null
                viewModel.stopDurationTicker()
                viewModel.stopEntitlementMonitor()
                viewModel.localStore.clearActiveVpn()
                // The duration is zeroed after stopDurationTicker has been called, so the screen
                // shows 0 once ticking has been told to stop.
                viewModel.uiState = viewModel.uiState.copy(
                    sessionDurationSeconds = 0L
                )
            }
            else -> Unit
        }
    }
}
