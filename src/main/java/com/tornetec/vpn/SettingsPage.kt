package com.tornetec.vpn

/**
 * ROOT is declared first, so its ordinal is 0.
 */
private enum class SettingsPage { ROOT, PREFERENCES, ACCOUNT, ABOUT }
