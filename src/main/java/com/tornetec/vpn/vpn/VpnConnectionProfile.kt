package com.tornetec.vpn.vpn

/** OpenVPN connection profile with its configuration and credentials. */
data class VpnConnectionProfile(
    val id: String,
    val name: String,
    val config: String,
    val username: String,
    val password: String
)
