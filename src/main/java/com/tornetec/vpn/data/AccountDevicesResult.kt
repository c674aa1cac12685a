/*
 * Pairs an integer device cap with a list of AccountDevice records.
 */
package com.tornetec.vpn.data

data class AccountDevicesResult(
    val maxDevices: Int,
    val devices: List<AccountDevice>,
)
