package com.tornetec.vpn

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tornetec.vpn.data.AutoConnectMode
import com.tornetec.vpn.data.TornetecLocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsPreferencesAccountAndSignOut() {
        val account = runningAccount()
        rule.signIn(account.username, account.password)
        rule.waitForText("Settings")
        rule.click("Settings")
        rule.click("Preferences")
        rule.click("Quick connect")
        assertEquals(AutoConnectMode.QUICK_CONNECT, TornetecLocalStore(app).autoConnectMode)
        rule.onNodeWithText("System app settings").assertExists()
        rule.onNodeWithText("Android-managed protection").assertExists()
        rule.onNodeWithText("Remember session").performScrollTo()
        rule.click("Back")
        rule.click("Account")
        rule.onNodeWithText(account.username).assertExists()
        rule.onNodeWithText("Device limit: 3").assertExists()
        rule.click("Manage devices")
        rule.waitForText("THIS DEVICE")
        rule.onNodeWithText("Done").performClick()
        rule.click("Sign out")
        rule.onNodeWithText("Cancel").performClick()
        rule.click("Sign out")
        rule.onAllNodes(hasText("Sign out"))[1].performClick()
        rule.waitForText("Forgot password?")
        assertTrue(server.liveTokens(account.username).isEmpty())
        rule.signIn(account.username, account.password)
        rule.waitForText("Signed in as ${account.username}")
    }
}
