/*
 * Exception carrying a numeric status code alongside a non-null message override.
 */
package com.tornetec.vpn.data

class ApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
