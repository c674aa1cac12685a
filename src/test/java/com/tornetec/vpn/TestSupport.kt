package com.tornetec.vpn

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.tornetec.vpn.host.StubApiServer
import com.tornetec.vpn.vpn.TornetecOpenVpnEngine
import com.tornetec.vpn.vpn.VpnTunnelState
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

val app: Application get() = ApplicationProvider.getApplicationContext()
val server: StubApiServer get() = StubApiServer.ensureRunning()

/** A stand-in account whose subscription runs until [expiresAt]; only tests add such accounts. */
fun runningAccount(expiresAt: Instant = Instant.now().plus(30, ChronoUnit.DAYS), maxDevices: Int = 3): StubApiServer.Account =
    server.addAccount("user-${UUID.randomUUID().toString().take(8)}", "correct-horse", "u@tornetec.example", expiresAt.truncatedTo(ChronoUnit.SECONDS).toString(), maxDevices)

/** Consent for the VPN and the notification permission, as a user who has said yes to both. */
fun grantPermissions() {
    ShadowVpnService.setPrepareResult(null)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

/** Runs the main looper until [condition] holds; network and tunnel work happen on other threads. */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The engine is process-wide: leave it disconnected for the next test. */
fun disconnectEngine() {
    if (TornetecOpenVpnEngine.status.value.state == VpnTunnelState.DISCONNECTED) return
    TornetecOpenVpnEngine.disconnect()
    awaitMain { TornetecOpenVpnEngine.status.value.state == VpnTunnelState.DISCONNECTED }
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun AndroidComposeTestRule<*, *>.signIn(username: String, password: String) {
    waitForText("Sign in")
    onNodeWithTag("username").performTextReplacement(username)
    onNodeWithTag("password").performTextReplacement(password)
    click("Sign in")
}
