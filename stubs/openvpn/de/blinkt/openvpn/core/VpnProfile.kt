/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

/** A parsed profile: the remote it connects to and the settings the caller fills in. */
class VpnProfile(val remoteHost: String, val remotePort: Int) {
    var mName: String? = null
    var mUsername: String? = null
    var mPassword: String? = null
    var mPersistTun = false
    var mBlockUnusedAddressFamilies = false
}
