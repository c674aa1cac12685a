/*
 * Holds a tunnel's state, message and byte counts; defaults mean disconnected with no traffic.
 */
package com.tornetec.vpn.vpn

data class VpnTunnelStatus(
    val state: VpnTunnelState = VpnTunnelState.DISCONNECTED,
    val message: String = "Disconnected",
    val receivedBytes: Long = 0,
    val sentBytes: Long = 0
)
