/*
 * Value holder for an account; expiresAt is kept as a plain string.
 */
package com.tornetec.vpn.data

data class UserAccount(val id: String, val username: String, val expiresAt: String, val maxDevices: Int)
