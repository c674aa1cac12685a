package com.tornetec.vpn

import android.os.Bundle
import android.os.Parcel
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.tornetec.vpn.data.TornetecLocalStore
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        // Rotated before the answer: the request ends with the old screen, and no error shows.
        sendWhileServerHolds { rule.activityRule.scenario.recreate() }
        val cancellationShown = runCatching {
            rule.waitUntil(1_000) { rule.onAllNodes(hasText("The coroutine scope left the composition")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertFalse(cancellationShown.isSuccess)
        // The process ends before the answer; the activity comes back from its saved, parcelled state.
        val saved = Parcel.obtain()
        sendWhileServerHolds {
            rule.activityRule.scenario.onActivity { Bundle().apply { getInstrumentation().callActivityOnSaveInstanceState(it, this) }.writeToParcel(saved, 0) }
            rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        }
        saved.setDataPosition(0)
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle.CREATOR.createFromParcel(saved))
        rule.onNodeWithText("Send reset link").performClick()
        rule.waitForText("Check your email")
    }

    /** Sends the reset request and runs [then] while the stand-in server holds its answer back. */
    private fun sendWhileServerHolds(then: () -> Unit) {
        server.answers = CountDownLatch(1)
        try {
            rule.onNodeWithText("Send reset link").performClick()
            rule.waitForIdle()
            then()
        } finally {
            server.answers.countDown()
        }
    }
}
