package com.tornetec.vpn.update

import kotlinx.coroutines.sync.Mutex

/**
 * File-level rather than per instance, so every updater created in this file shares one lock.
 */
private val updaterMutex = Mutex()
