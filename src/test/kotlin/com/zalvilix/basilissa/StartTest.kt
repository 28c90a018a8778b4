/*
 * Two Robolectric UI tests driven through MainActivity. One checks the splash timing with a
 * manually stepped clock; the other walks the bottom tabs and the back stack of a signed-in rider.
 * In each, AppRule runs as order 0, so the data and session are in place before the compose rule
 * launches the activity.
 */
package com.zalvilix.basilissa

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashShowsForTwoAndAHalfSecondsThenThePhoneScreen() {
        // With autoAdvance off, time moves only by advanceTimeBy. At 2,000 ms the splash must
        // still show; after 2,600 ms it has passed the 2.5 s mark.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithContentDescription("Splash Image").assertExists()
        compose.onNodeWithText("Phone Number").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(600)
        compose.mainClock.autoAdvance = true
        compose.waitFor("Phone Number")
        compose.onNodeWithContentDescription("Splash Image").assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class BottomNavigationTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = true, located = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Back goes through the activity's dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun tabsSwitchScreensForTheRiderAndBackLandsOnHome() {
        compose.waitFor("Abena Boateng")
        compose.onNodeWithText("History").performClick()
        compose.waitFor("Kofi Adjei")
        compose.onNodeWithText("Earnings").performClick()
        compose.waitFor("This Week")
        compose.onNodeWithText("Profile").performClick()
        // The rider's profile: the phone went along in the route.
        compose.waitFor("0241234567")
        // From Profile, back returns to Home; from Home, it opens the exit dialog.
        back()
        compose.waitFor("Abena Boateng")
        compose.onNodeWithText("Welcome back,").assertExists()
        back()
        compose.waitFor("Exit App")
    }
}
