/*
 * Exception with a required message and an optional underlying cause.
 */
package com.tornetec.vpn.data

class NetworkException(override val message: String, cause: Throwable? = null) : Exception(message, cause)
