/*
 * Runs an update check on the IO dispatcher and maps a null updater result to an ERROR result, so
 * callers never get null.
 */
package com.tornetec.vpn.update

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TornetecUpdateManager {
    suspend fun checkNow(activity: Activity): TornetecUpdateCheckResult =
        withContext(Dispatchers.IO) {
            // The updater gets the application context, but run still receives the activity.
            val updater = TornetecAutoUpdater(activity.applicationContext)
            updater.run(activity, true)
                ?: TornetecUpdateCheckResult(
                    status = TornetecUpdateCheckStatus.ERROR,
                    message = "Update check did not complete",
                )
        }
}
