package com.tornetec.vpn

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tornetec.vpn.data.AutoConnectMode
import com.tornetec.vpn.data.TornetecLocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aboutChecksForUpdates() {
        val account = runningAccount()
        rule.signIn(account.username, account.password)
        rule.waitForText("Settings")
        rule.click("Settings")
        rule.click("About")
        rule.onNodeWithText("Version 0.9.19").assertExists()
        rule.click("Check for updates")
        rule.waitForText("You're up to date · v0.9.19")
    }
}
