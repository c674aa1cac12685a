/*
 * Exercises TornetecViewModel end to end in Robolectric: sign-in and saved-session restore,
 * location choice and quick connect, the VPN connect and disconnect path, the entitlement monitor,
 * password and device management, sign-out, and the ordering of the device list. Each test builds
 * view models on the app and waits on uiState with awaitMain, because logins, latency probes,
 * tunnel changes and monitor checks finish in other jobs. The helpers stack in order: signedIn
 * waits out the restore pass and then the login with its latency tests, connectedTo selects a
 * location and waits for CONNECTED, and revokeFromAnotherDevice signs in through a separate
 * TornetecApi and removes the view model's device. Within a test, state in the
 * tornetec_local_state preferences and on the server carries from one view model to the next, and
 * tearDown disconnects the engine after each test.
 */
package com.tornetec.vpn

import android.content.Intent
import android.os.Looper
import com.tornetec.vpn.data.AccountDevice
import com.tornetec.vpn.data.AutoConnectMode
import com.tornetec.vpn.data.TornetecApi
import com.tornetec.vpn.host.StubApiServer
import com.tornetec.vpn.vpn.TornetecOpenVpnEngine
import com.tornetec.vpn.vpn.VpnConnectionProfile
import com.tornetec.vpn.vpn.VpnTunnelState
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    /**
     * A separate client on the same base URL as the app, used to act as another device of the same
     * account.
     */
    private val api = TornetecApi(BuildConfig.API_BASE_URL)

    @After
    fun tearDown() = disconnectEngine()

    /**
     * The default argument is evaluated on each call, so every caller that passes no account gets
     * a new one.
     */
    private fun signedIn(account: StubApiServer.Account = runningAccount()): TornetecViewModel {
        val viewModel = TornetecViewModel(app)
        // The login starts only after the restore pass has finished, which shows as isRestoring
        // turning false.
        awaitMain { !viewModel.uiState.isRestoring }
        viewModel.login(account.username, account.password)
        // Waiting for latencyTesting to turn false as well means the latencyMs map is filled by
        // the time tests read it.
        awaitMain { viewModel.uiState.user != null && !viewModel.uiState.latencyTesting }
        return viewModel
    }

    private fun TornetecViewModel.connectedTo(locationId: String) {
        // first throws NoSuchElementException when the id is not among the loaded locations.
        selectLocation(uiState.locations.first { it.id == locationId })
        toggleVpn()
        awaitMain { uiState.vpnState == VpnTunnelState.CONNECTED }
    }

    /** Signs the view model's device out from a second device of the same account. */
    private fun revokeFromAnotherDevice(account: StubApiServer.Account) = runBlocking {
        // As long as "second-device" differs from the view model's device uuid, the server records
        // a second device and session for the account.
        val other = api.login(account.username, account.password, "second-device", "Tablet", "mobile").token
        // The server flags the caller's own device as current, so the one device that is not
        // current is the view model's.
        val device = api.devices(other).devices.first { !it.current }
        // The server shown removes every session on a removed device, so the view model's saved
        // token stops working.
        api.revokeDevice(other, device.id)
    }

    @Test
    fun signInStoresTokenAndSavedSessionRestoresUntilTheServerRejectsIt() {
        val account = runningAccount()
        val first = signedIn(account)
        assertEquals(account.username, first.uiState.user?.username)
        // The order follows the server's location list, and the offline sg-sin is still included.
        assertEquals(listOf("nl-ams", "de-fra", "ch-zrh", "us-nyc", "sg-sin"), first.uiState.locations.map { it.id })
        // nl-ams has a probe host and yields a measured time of at least 1; ch-zrh has none and is
        // stored as −1.
        assertTrue(first.uiState.latencyMs.getValue("nl-ams") >= 1)
        assertEquals(-1, first.uiState.latencyMs.getValue("ch-zrh"))

        val restored = TornetecViewModel(app)
        // A fresh view model reports isRestoring right after construction, before its saved token
        // has been checked.
        assertTrue(restored.uiState.isRestoring)
        awaitMain { !restored.uiState.isRestoring }
        assertEquals(account.username, restored.uiState.user?.username)

        revokeFromAnotherDevice(account)
        val rejected = TornetecViewModel(app)
        awaitMain { !rejected.uiState.isRestoring }
        // The revoked token gets a 401 from the server, and the view model drops the user and
        // shows its own sentence instead of the server's message.
        assertNull(rejected.uiState.user)
        assertEquals("Your saved session has ended. Please sign in again.", rejected.uiState.error)
    }

    @Test
    fun signInErrorsAreReadableAndBlankFieldsDoNothing() {
        val viewModel = TornetecViewModel(app)
        awaitMain { !viewModel.uiState.isRestoring }
        // A blank username is rejected before any request is made, so loading never turns on.
        viewModel.login(" ", "x")
        assertFalse(viewModel.uiState.loading)
        // The disabled account's 403 is turned into a readable message.
        viewModel.login("former", "former-password")
        awaitMain { viewModel.uiState.error != null }
        assertEquals("This Tornetec VPN account has been disabled. Email support@vpnservice.example if you think that is a mistake.", viewModel.uiState.error)
        viewModel.clearError()
        val full = runningAccount(maxDevices = 1)
        runBlocking { api.login(full.username, full.password, "someone-else", "Phone", "mobile") }
        viewModel.login(full.username, full.password)
        awaitMain { viewModel.uiState.error != null }
        assertTrue(viewModel.uiState.error!!.startsWith("You have reached the device limit on this account."))
        // A wrong password reaches the server's 401; after all three failures, no session token
        // has been saved under session_token_v1.
        viewModel.login(full.username, "wrong")
        awaitMain { viewModel.uiState.error == "Invalid username or password" }
        assertNull(app.getSharedPreferences("tornetec_local_state", 0).getString("session_token_v1", null))
    }

    @Test
    fun selectionFavouritesAndAutoConnectModeAreKeptAcrossViewModels() {
        val viewModel = signedIn()
        val germany = viewModel.uiState.locations.first { it.id == "de-fra" }
        viewModel.selectLocation(germany)
        viewModel.toggleFavorite(germany)
        // Toggling ch-zrh twice adds it and then removes it, so de-fra stays the only favourite.
        viewModel.toggleFavorite(viewModel.uiState.locations.first { it.id == "ch-zrh" })
        viewModel.toggleFavorite(viewModel.uiState.locations.first { it.id == "ch-zrh" })
        viewModel.setAutoConnectMode(AutoConnectMode.QUICK_CONNECT)

        val next = TornetecViewModel(app)
        assertEquals("de-fra", next.uiState.selectedLocationId)
        assertEquals(setOf("de-fra"), next.uiState.favoriteLocationIds)
        assertEquals(AutoConnectMode.QUICK_CONNECT, next.uiState.autoConnectMode)
        awaitMain { !next.uiState.isRestoring }
        assertEquals("de-fra", next.uiState.selectedLocationId)
    }

    @Test
    fun quickConnectPrefersLowestLatencyThenFavouriteThenFirstOnline() {
        // Without the notification permission the connect stops at its prompt, after the choice.
        val viewModel = signedIn()
        // Each round resets latencies, favourites and the prompt flag, and clears
        // notification_permission_asked, so quickConnect stops at the notification prompt with its
        // choice already stored in selectedLocationId.
        fun choose(latencies: Map<String, Int>, favourites: Set<String>): String? {
            viewModel.uiState = viewModel.uiState.copy(latencyMs = latencies, favoriteLocationIds = favourites, needsNotificationPermission = false)
            app.getSharedPreferences("tornetec_local_state", 0).edit().putBoolean("notification_permission_asked", false).commit()
            viewModel.quickConnect()
            assertTrue(viewModel.uiState.needsNotificationPermission)
            return viewModel.uiState.selectedLocationId
        }
        // Of the usable latencies, 80 and 45, the lower one gives de-fra; ch-zrh's −1 counts as
        // unreachable, and sg-sin, offline in the server's list, is passed over despite its 1.
        assertEquals("de-fra", choose(mapOf("nl-ams" to 80, "ch-zrh" to -1, "de-fra" to 45, "sg-sin" to 1), emptySet()))
        // With no latencies, the online favourite ch-zrh wins over the offline favourite sg-sin.
        assertEquals("ch-zrh", choose(emptyMap(), setOf("sg-sin", "ch-zrh")))
        // The only latency is ch-zrh's −1 and there are no favourites, so the first online
        // location, nl-ams, is chosen.
        assertEquals("nl-ams", choose(mapOf("ch-zrh" to -1), emptySet()))

        // Keeping only offline locations leaves nothing to choose, which ends in an error rather
        // than a prompt.
        viewModel.uiState = viewModel.uiState.copy(locations = viewModel.uiState.locations.filter { it.status == "offline" }, needsNotificationPermission = false)
        viewModel.quickConnect()
        assertEquals("No VPN locations are currently online.", viewModel.uiState.error)
    }

    @Test
    fun connectAsksForNotificationsThenConnectsAndDisconnects() {
        // A null prepare result means the VPN permission counts as already granted, so only the
        // notification prompt remains.
        ShadowVpnService.setPrepareResult(null)
        val viewModel = signedIn()
        viewModel.selectLocation(viewModel.uiState.locations.first { it.id == "nl-ams" })
        viewModel.toggleVpn()
        assertTrue(viewModel.uiState.needsNotificationPermission)
        // Refusing notifications does not stop the connection.
        viewModel.onNotificationPermissionResult(false)
        awaitMain { viewModel.uiState.vpnState == VpnTunnelState.CONNECTED }
        assertEquals("Connected", viewModel.uiState.vpnMessage)
        assertEquals("Netherlands", viewModel.uiState.lastVpnLocationName)
        awaitMain { viewModel.uiState.vpnReceivedBytes > 0 && viewModel.uiState.vpnSentBytes > 0 }
        // Sleeping 1.1 s of real time gives the session duration room to reach 1 second.
        Thread.sleep(1_100)
        awaitMain { viewModel.uiState.sessionDurationSeconds >= 1 }

        viewModel.toggleVpn()
        awaitMain { viewModel.uiState.vpnState == VpnTunnelState.DISCONNECTED }
        // Disconnecting clears the location name and resets the duration to 0.
        assertNull(viewModel.uiState.lastVpnLocationName)
        assertEquals(0L, viewModel.uiState.sessionDurationSeconds)
    }

    @Test
    fun connectFailuresShow() {
        grantPermissions()
        val viewModel = signedIn()
        viewModel.selectLocation(viewModel.uiState.locations.first { it.id == "us-nyc" })
        // us-nyc is the only wireguard location in the server's list, so connecting to it fails
        // with the protocol error.
        viewModel.toggleVpn()
        awaitMain { viewModel.uiState.error != null }
        assertEquals("This VPN protocol is not supported by this build", viewModel.uiState.error)

        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        viewModel.selectLocation(viewModel.uiState.locations.first { it.id == "nl-ams" })
        viewModel.toggleVpn()
        awaitMain { viewModel.uiState.needsVpnPermission }
        assertEquals("VPN permission required", viewModel.uiState.vpnMessage)
        viewModel.onVpnPermissionResult(false)
        assertEquals("VPN permission is required to connect.", viewModel.uiState.error)
        assertEquals(VpnTunnelState.DISCONNECTED, viewModel.uiState.vpnState)

        // A tunnel that failed leaves no OpenVPN service running; signing out still ends DISCONNECTED.
        val refusedPort = ServerSocket(0).use { it.localPort }
        // The engine is driven directly here, and the view model still mirrors its ERROR state and
        // message.
        TornetecOpenVpnEngine.connect(VpnConnectionProfile("refused", "Nowhere", "remote localhost $refusedPort\n", "u", "p"))
        awaitMain { viewModel.uiState.vpnState == VpnTunnelState.ERROR }
        assertEquals("VPN server refused the connection", viewModel.uiState.vpnMessage)
        viewModel.logout()
        awaitMain { viewModel.uiState.user == null && !viewModel.uiState.loading }
        // This checks the engine's own status, not only the view model's copy of it.
        assertEquals(VpnTunnelState.DISCONNECTED, TornetecOpenVpnEngine.status.value.state)
    }

    @Test
    fun autoConnectAfterRestoredSessionUsesTheLastSelectedLocation() {
        grantPermissions()
        val viewModel = signedIn()
        viewModel.selectLocation(viewModel.uiState.locations.first { it.id == "de-fra" })
        // The mode and the selection are both saved, so the next view model can auto-connect to
        // de-fra after restoring.
        viewModel.setAutoConnectMode(AutoConnectMode.LAST_SELECTED)
        val restored = TornetecViewModel(app)
        awaitMain { !restored.uiState.isRestoring }
        assertEquals(VpnTunnelState.DISCONNECTED, restored.uiState.vpnState)
        // No connection is made during the restore; advancing the main looper by one second of
        // virtual time lets the auto-connect run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { restored.uiState.vpnState == VpnTunnelState.CONNECTED }
        assertEquals("Germany", restored.uiState.lastVpnLocationName)
    }

    @Test
    fun entitlementMonitorDisconnectsAnExpiredAccount() {
        grantPermissions()
        // The account expires 3 s after it is created; the real sleep lets that moment pass, and
        // idling the main looper for 30 s lets the monitor run its check.
        val viewModel = signedIn(runningAccount(expiresAt = Instant.now().plusSeconds(3)))
        viewModel.connectedTo("nl-ams")
        Thread.sleep(3_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitMain { viewModel.uiState.vpnState == VpnTunnelState.DISCONNECTED }
        assertEquals("Your Tornetec account has expired. Please renew and sign in again.", viewModel.uiState.error)
        assertNull(viewModel.uiState.user)
    }

    @Test
    fun entitlementMonitorDisconnectsWhenTheServerRejectsTheSession() {
        grantPermissions()
        val account = runningAccount()
        val viewModel = signedIn(account)
        viewModel.connectedTo("nl-ams")
        revokeFromAnotherDevice(account)
        // Ten 30 s steps advance the main looper by 300 s, which gives the monitor time to poll
        // and meet the server's 401.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }
        awaitMain { viewModel.uiState.error != null }
        assertEquals("Your Tornetec account is no longer active. The VPN was disconnected.", viewModel.uiState.error)
        awaitMain { viewModel.uiState.vpnState == VpnTunnelState.DISCONNECTED }
    }

    @Test
    fun changePasswordSignsOtherSessionsOutAndDevicesCanBeRemoved() {
        val account = runningAccount()
        val viewModel = signedIn(account)
        val other = runBlocking { api.login(account.username, account.password, "second-device", "Tablet", "mobile").token }
        var result: Pair<Boolean, String?>? = null
        // The server rejects a wrong current password with 400, and its message reaches the
        // callback unchanged.
        viewModel.changePassword("not-it", "new-password-1") { ok, message -> result = ok to message }
        awaitMain { result != null }
        assertEquals(false to "Current password is incorrect", result)

        result = null
        viewModel.changePassword("correct-horse", "new-password-1") { ok, message -> result = ok to message }
        awaitMain { result != null }
        assertEquals(true, result!!.first)
        // A password change ends every other session of the account, so only the view model's
        // token is left.
        assertEquals(1, server.liveTokens(account.username).size)
        assertFalse(other in server.liveTokens(account.username))

        var devices: List<AccountDevice>? = null
        viewModel.loadDevices { loaded, _ -> devices = loaded?.devices }
        awaitMain { devices != null }
        // The second device still exists after its session ended, so two devices are listed.
        assertEquals(2, devices!!.size)
        var removed: Boolean? = null
        // Removing the device that is not current leaves only the view model's own.
        viewModel.revokeDevice(devices!!.first { !it.current }.id) { ok, _ -> removed = ok }
        awaitMain { removed != null }
        devices = null
        viewModel.loadDevices { loaded, _ -> devices = loaded?.devices }
        awaitMain { devices != null }
        assertEquals(listOf(true), devices!!.map { it.current })
    }

    @Test
    fun signOutStopsTheTunnelAndRevokesTheServerSession() {
        grantPermissions()
        val account = runningAccount()
        val viewModel = signedIn(account)
        viewModel.connectedTo("ch-zrh")
        // Logout both stops the tunnel and ends the session on the server, while keeping the
        // selected location.
        viewModel.logout()
        awaitMain { viewModel.uiState.user == null && !viewModel.uiState.loading }
        assertEquals(VpnTunnelState.DISCONNECTED, viewModel.uiState.vpnState)
        assertTrue(server.liveTokens(account.username).isEmpty())
        assertNotNull(viewModel.uiState.selectedLocationId)
    }

    @Test
    fun devicesSortCurrentThenSignedInThenMostRecentAcrossTimestampFormats() {
        fun device(id: String, lastSeenAt: String, signedIn: Boolean = true, current: Boolean = false) =
            AccountDevice(id, id, "mobile", lastSeenAt, "", signedIn, current)
        val sorted = listOf(
            device("old-millis", "2026-01-01T10:00:00.500Z"),
            device("signed-out", "2026-12-01T10:00:00Z", signedIn = false),
            device("new-seconds", "2026-03-01T09:00:00+02:00"),
            device("unparsed", "yesterday"),
            device("this", "2025-01-01T00:00:00Z", current = true),
        ).sortedWith(LastSeenFirstComparator)
        // The current device comes first whatever its date; signed-in devices follow newest first,
        // so new-seconds (07:00Z on 1 March) precedes old-millis (1 January); the unparsable
        // "yesterday" comes after the dated ones, and the signed-out device comes last despite
        // having the latest date.
        assertEquals(listOf("this", "new-seconds", "old-millis", "unparsed", "signed-out"), sorted.map { it.id })
    }
}
