/*
 * Holds one update check outcome; version name and message default to null.
 */
package com.tornetec.vpn.update

data class TornetecUpdateCheckResult(
    val status: TornetecUpdateCheckStatus,
    val versionName: String? = null,
    val message: String? = null,
)
