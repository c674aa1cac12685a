package com.tornetec.vpn

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tornetec.vpn.data.TornetecLocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: the composition it leaves connected and disconnected outlives the test. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = disconnectEngine()

    @Test
    fun homeSelectsFavouritesConnectsAndDisconnects() {
        grantPermissions()
        val account = runningAccount()
        rule.signIn(account.username, account.password)
        rule.waitForText("Signed in as ${account.username}")
        rule.waitForText("Online · ", substring = true)
        rule.onNodeWithText("Amsterdam, NL").assertExists()
        rule.onNodeWithText("Offline", substring = true).assertExists()
        rule.onNodeWithTag("location-de-fra").performScrollTo().performClick()
        rule.waitForText("Germany · Selected")
        rule.onNodeWithTag("favorite-de-fra").performScrollTo().performClick()
        assertEquals(setOf("de-fra"), TornetecLocalStore(app).favoriteLocationIds)

        rule.click("Connect")
        rule.waitForText("Disconnect")
        rule.onNodeWithText("Location: Germany").assertExists()
        rule.onNodeWithText("Connected for", substring = true).assertExists()
        rule.click("Disconnect")
        rule.waitForText("Connect")
        rule.onAllNodes(hasText("Disconnected"))[0].assertExists()
    }
}
