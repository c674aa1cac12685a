/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import android.content.Context

object VPNLaunchHelper {
    /** Starts the tunnel off the calling thread; its progress arrives through VpnStatus. */
    fun startOpenVpn(profile: VpnProfile, context: Context, startReason: String?, replaceConnection: Boolean) {
        OpenVPNService.startTunnel(profile)
    }
}
