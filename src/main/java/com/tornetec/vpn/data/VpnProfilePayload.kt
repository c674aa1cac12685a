/*
 * Value holder for a VPN profile, carrying its config text and credentials.
 */
package com.tornetec.vpn.data

data class VpnProfilePayload(
    val id: String,
    val name: String,
    val protocol: String,
    val config: String,
    val username: String,
    val password: String,
)
