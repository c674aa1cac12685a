/*
 * Until its scope is cancelled, writes into uiState once a second the whole seconds elapsed since
 * connectedAtMillis, clamped at 0; for example, 2,500 ms elapsed shows as 2.
 */
package com.tornetec.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.tickDuration(viewModel: TornetecViewModel, connectedAtMillis: Long) {
    while (isActive) {
        val seconds = ((System.currentTimeMillis() - connectedAtMillis) / 1000L).coerceAtLeast(0L)
        viewModel.uiState = viewModel.uiState.copy(
            sessionDurationSeconds = seconds
        )
        delay(1_000)
    }
}
