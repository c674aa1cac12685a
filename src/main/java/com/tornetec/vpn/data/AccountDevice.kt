/*
 * Immutable record of one device entry; name may be null, timestamps are kept as strings.
 */
package com.tornetec.vpn.data

data class AccountDevice(
    val id: String,
    val name: String?,
    val platform: String,
    val lastSeenAt: String,
    val createdAt: String,
    val signedIn: Boolean,
    val current: Boolean,
)
