package com.tornetec.vpn.vpn

/** User-visible OpenVPN tunnel state. */
enum class VpnTunnelState {
    /**
     * connect() accepts only DISCONNECTED or ERROR as the starting state.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
