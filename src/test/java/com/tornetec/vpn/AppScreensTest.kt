package com.tornetec.vpn

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tornetec.vpn.data.TornetecLocalStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        disconnectEngine()
        // The saved session outlives the test here; the next test starts signed out.
        TornetecLocalStore(app).clearToken()
    }

    @Test
    fun startShowsSignInAndTheServersRefusal() {
        rule.signIn("", "")
        rule.onNodeWithText("Sign in").assertExists()
        rule.signIn("demo", "demo-password")
        rule.waitForText("Your Tornetec VPN subscription has ended.", substring = true)
        rule.click("Dismiss")
        rule.onNodeWithText("Your Tornetec VPN subscription has ended.", substring = true).assertDoesNotExist()
    }

    @Test
    fun passwordRecoveryDialog() {
        rule.waitForText("Forgot password?")
        rule.click("Forgot password?")
        rule.onNodeWithText("Recovery email").performTextInput("ab@")
        rule.onNodeWithText("Send reset link").assertIsNotEnabled()
        rule.onNodeWithText("Recovery email").performTextReplacement("a@b")
        rule.onNodeWithText("Send reset link").performClick()
        rule.waitForText("Enter a valid email address.")
        rule.onNodeWithText("Recovery email").performTextReplacement("someone@example.org")
        rule.onNodeWithText("Send reset link").performClick()
        rule.waitForText("Check your email")
    }
}
