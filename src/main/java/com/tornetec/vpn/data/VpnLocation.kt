/*
 * Value holder for a selectable VPN location; city and probeHost may be null.
 */
package com.tornetec.vpn.data

data class VpnLocation(
    val id: String,
    val name: String,
    val countryCode: String,
    val city: String?,
    val protocol: String,
    val status: String,
    val probeHost: String?,
)
