/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT,
}
