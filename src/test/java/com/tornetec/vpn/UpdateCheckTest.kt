package com.tornetec.vpn

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.tornetec.vpn.update.TornetecAutoUpdater
import com.tornetec.vpn.update.TornetecUpdateCheckStatus
import com.tornetec.vpn.update.TornetecUpdateManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        server.updateFile = File("target/resources.ap_")
    }

    private fun check() = runBlocking { TornetecUpdateManager.checkNow(activity) }

    @Test
    fun currentVersionIsUpToDate() {
        val result = check()
        assertEquals(TornetecUpdateCheckStatus.UP_TO_DATE, result.status)
        assertEquals("0.9.19", result.versionName)
    }

    @Test
    fun newerVersionThatFailsVerificationIsNotInstalled() {
        server.updateFile = File("target/updates/tornetec-0.9.20.apk")
        val result = check()
        assertEquals(TornetecUpdateCheckStatus.ERROR, result.status)
        assertEquals("The downloaded update could not be verified", result.message)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateOfAnotherPackageIsRefused() {
        server.updateFile = File("target/updates/othervpn-0.9.20.apk")
        assertEquals("The update package does not match this Tornetec app", check().message)
    }

    @Test
    fun automaticCheckIsSkippedInsideItsInterval() {
        server.updateFile = File("target/updates/othervpn-0.9.20.apk")
        val updater = TornetecAutoUpdater(app)
        runBlocking { updater.run(activity) }
        val lastCheck = app.getSharedPreferences("tornetec_updates", 0).getLong("last_check_ms", 0L)
        assert(lastCheck > 0L)
        app.getSharedPreferences("tornetec_updates", 0).edit().putLong("last_check_ms", lastCheck - 60_000L).commit()
        assertNull(runBlocking { updater.run(activity) })
        assertEquals(lastCheck - 60_000L, app.getSharedPreferences("tornetec_updates", 0).getLong("last_check_ms", 0L))
    }
}
