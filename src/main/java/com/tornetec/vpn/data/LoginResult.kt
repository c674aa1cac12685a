/*
 * Bundles a token string with a UserAccount record.
 */
package com.tornetec.vpn.data

data class LoginResult(
    val token: String,
    val user: UserAccount,
)
