package com.tornetec.vpn.update

/**
 * Private to this file, so only code here can build or read it.
 */
private data class UpdateMetadata(
    val versionName: String,
    val versionCode: Long,
    val packageName: String,
    val sha256: String,
    val downloadUrl: String,
)
