package com.tornetec.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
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
