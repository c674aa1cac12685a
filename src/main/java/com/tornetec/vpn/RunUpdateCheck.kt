/*
 * Runs an update check and turns each result status into a user-facing message in updateStatus,
 * then clears checkingForUpdates so the caller's button re-enables.
 */
package com.tornetec.vpn

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.tornetec.vpn.update.TornetecUpdateCheckStatus
import com.tornetec.vpn.update.TornetecUpdateManager

internal suspend fun runUpdateCheck(
    activity: Activity,
    updateStatus: MutableState<String>,
    checkingForUpdates: MutableState<Boolean>
) {
    val result = TornetecUpdateManager.checkNow(activity)
    updateStatus.value = when (result.status) {
        // When the result carries no versionName, a fixed version string is shown instead.
        TornetecUpdateCheckStatus.UP_TO_DATE -> "You're up to date · v${result.versionName ?: "0.9.19"}"
        TornetecUpdateCheckStatus.UPDATE_STARTED -> "Update ${result.versionName.orEmpty()} verified · Android installer opened"
        TornetecUpdateCheckStatus.INSTALL_PERMISSION_REQUIRED -> "Allow Tornetec to install updates, then return to the app"
        TornetecUpdateCheckStatus.ERROR -> result.message ?: "Unable to check for updates right now"
    }
    // Cleared only after the message is written, so the button returns with the status text
    // already in place.
    checkingForUpdates.value = false
}
