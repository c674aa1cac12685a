/*
 * Runs the app's update checks in Robolectric against the update file the server currently
 * describes, and asserts the status, version, message and any activity started in each case. A
 * test may point server.updateFile at a prepared file and may mark the installed package as signed
 * with the release certificate; tearDown puts the default file back so the next test starts from
 * the up-to-date case. Manual checks go through check(), which runs TornetecUpdateManager.checkNow
 * off the main thread, while the last test drives TornetecAutoUpdater and its saved last-check
 * time directly.
 */
package com.tornetec.vpn

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.tornetec.vpn.update.TornetecAutoUpdater
import com.tornetec.vpn.update.TornetecUpdateCheckResult
import com.tornetec.vpn.update.TornetecUpdateCheckStatus
import com.tornetec.vpn.update.TornetecUpdateManager
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own activity
     * and sees no started activities left over from another test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // Restores the file that the up-to-date test expects; without it, a file set by one test
        // would still be served to whichever test runs next.
        server.updateFile = File("target/resources.ap_")
    }

    /** The manual check, off the main thread as the About page runs it; the installer steps run on the main looper. */
    private fun check(): TornetecUpdateCheckResult {
        // The async on Dispatchers.IO keeps checkNow off the test thread, which is also the main
        // looper thread under Robolectric.
        val result = CoroutineScope(Dispatchers.IO).async { TornetecUpdateManager.checkNow(activity) }
        awaitMain { result.isCompleted }
        // Once the wait above has seen isCompleted, this await returns at once, giving the result
        // or rethrowing whatever checkNow threw.
        return runBlocking { result.await() }
    }

    /** The installed app as a release build: signed with the key that the build signs the newer update file with. */
    private fun installSignedWithReleaseKey() {
        // The PKCS12 file is opened with its password, and its "release" certificate becomes the
        // one Signature that the installed package reports.
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/updates/release.p12").inputStream().use { keyStore.load(it, "tornetec".toCharArray()) }
        val signer = Signature(keyStore.getCertificate("release").encoded)
        // Replaces the signing info of the installed package in Robolectric's package manager;
        // tests that skip this keep whatever signers the app has by default.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
    }

    @Test
    fun currentVersionIsUpToDate() {
        val result = check()
        assertEquals(TornetecUpdateCheckStatus.UP_TO_DATE, result.status)
        assertEquals("0.9.19", result.versionName)
    }

    @Test
    fun newerVersionThatFailsVerificationIsNotInstalled() {
        installSignedWithReleaseKey()
        server.updateFile = File("target/updates/tornetec-0.9.20.apk")
        val result = check()
        assertEquals(TornetecUpdateCheckStatus.ERROR, result.status)
        assertEquals("The downloaded update could not be verified", result.message)
        // After a failed verification, neither the unknown-sources settings page nor the installer
        // may have been started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun verifiedUpdateAsksForUnknownSourcesThenOpensTheInstaller() {
        installSignedWithReleaseKey()
        server.updateFile = File("target/updates/tornetec-0.9.20-signed.apk")
        val first = check()
        assertEquals(TornetecUpdateCheckStatus.INSTALL_PERMISSION_REQUIRED, first.status)
        assertEquals("0.9.20", first.versionName)
        val unknownSources = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.action)
        // The settings intent names this app through a package: URI, the form
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES takes as its data.
        assertEquals("package:com.tornetec.vpn", unknownSources.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The same file checked a second time now passes the permission step and hands off to the
        // installer.
        assertEquals(TornetecUpdateCheckStatus.UPDATE_STARTED, check().status)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a content URI under the app's FileProvider authority rather than
        // a file path, with the APK saved under a fixed name in the updates path.
        assertEquals("content://com.tornetec.vpn.fileprovider/updates/Tornetec-VPN-update.apk", installer.dataString)
    }

    @Test
    fun updateOfAnotherPackageIsRefused() {
        server.updateFile = File("target/updates/othervpn-0.9.20.apk")
        // The served file names another package; the check must refuse it with this message, even
        // though the installed app was not given the release signer here.
        assertEquals("The update package does not match this Tornetec app", check().message)
    }

    @Test
    fun automaticCheckIsSkippedInsideItsInterval() {
        server.updateFile = File("target/updates/othervpn-0.9.20.apk")
        val updater = TornetecAutoUpdater(app)
        // The first run records last_check_ms in the tornetec_updates preferences, whatever the
        // outcome of the check on this file.
        runBlocking { updater.run(activity) }
        val lastCheck = app.getSharedPreferences("tornetec_updates", 0).getLong("last_check_ms", 0L)
        assert(lastCheck > 0L)
        app.getSharedPreferences("tornetec_updates", 0).edit().putLong("last_check_ms", lastCheck - 60_000L).commit()
        assertNull(runBlocking { updater.run(activity) })
        assertEquals(lastCheck - 60_000L, app.getSharedPreferences("tornetec_updates", 0).getLong("last_check_ms", 0L))
    }
}
