/*
 * Three-way setting: off, or one of two named connect behaviours.
 */
package com.tornetec.vpn.data

enum class AutoConnectMode {
    OFF,
    QUICK_CONNECT,
    LAST_SELECTED,
}
