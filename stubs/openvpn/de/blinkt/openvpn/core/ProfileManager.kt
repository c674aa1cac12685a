/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import android.content.Context

/** Keeps the one temporary profile that the caller loads for each connection. */
object ProfileManager {
    @Volatile
    var temporaryProfile: VpnProfile? = null
        private set

    fun setTemporaryProfile(context: Context, profile: VpnProfile) {
        temporaryProfile = profile
    }
}
