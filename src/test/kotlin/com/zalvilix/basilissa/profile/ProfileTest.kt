/*
 * Tests the profile area of the rider app: the Profile screen, Personal Information, Settings,
 * Emergency Contacts and sign-out. Each test starts signed in with location already granted, and
 * reaches its screen from Home through openProfile. Tests check what is shown and also what was
 * stored. Settings are read through readSetting, rider data through the AppRule database and
 * DeliveryBoyRepository, and the session through SessionManager. Permission prompts are answered
 * by answerPermission, which plays the system's part. Intents to other apps are only read from
 * Robolectric's record, never run.
 */
package com.zalvilix.basilissa.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.data.repository.getDeliveryBoyById
import com.zalvilix.basilissa.ui.screens.readSetting
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ProfileTest {
    /** Location is allowed at start, so Home asks nothing and Settings' requests go through. */
    @get:Rule(order = 0) val app = AppRule(signedIn = true, located = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Waits for the rider's name on Home, opens Profile and waits for its first row. A non-null
     * row then opens that row's screen, while null stays on Profile.
     */
    private fun openProfile(row: String? = null) {
        compose.waitFor("Kwame Mensah")
        click("Profile")
        compose.waitFor("Personal Information")
        if (row != null) click(row)
    }

    /**
     * Counts every toggleable node on screen in tree order, so the indices follow the Settings
     * layout. From the checks below, 0 is push notifications, 1 is sound, 3 is location and 4 is
     * auto-accept.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    /**
     * Each check passes the opposite of the expected value as default, so it can only pass if the
     * key was actually written.
     */
    private fun setting(key: String, default: Boolean) = readSetting(compose.activity, key, default)

    @Test
    fun profileShowsRiderAndReloadsOnPull() {
        openProfile()
        compose.waitFor("0241234567")
        compose.onNodeWithText("Kwame Mensah").assertExists()
        // Changes the stored name behind the screen's back; the pull on the scrollable column must
        // reload it.
        app.db.getReference("deliveryBoys/rider1/name").setValue("Kwame A. Mensah")
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitFor("Kwame A. Mensah")
    }

    @Test
    fun personalInfoShowsBranchStatusCommissionAndStats() {
        openProfile("Personal Information")
        compose.waitFor("Accra Central")
        listOf("Kwame Mensah", "0241234567", "Motorbike GR-1234-21", "Active", "12.5%",
            "2 deliveries", "9 deliveries", "GHS 30.00", "GHS 135.00")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Total and this month are both 42 for GHS 630.50.
        listOf("42 deliveries", "GHS 630.50").forEach { assertEquals(2, compose.onAllNodesWithText(it).fetchSemanticsNodes().size) }
        // The branch is looked up in branches, then clusters.
        runBlocking {
            // "cluster1" is not a branch id, so this name comes from the clusters lookup.
            assertEquals("Kumasi North", DeliveryBoyRepository.getBranchName("cluster1"))
            assertNull(DeliveryBoyRepository.getBranchName("nowhere"))
            // A phone stored as a number is read as text.
            app.db.getReference("deliveryBoys/rider1/phone").setValue(241234567L)
            // The stored number has no leading zero, so the text is "241234567", not the seeded
            // "0241234567".
            assertEquals("241234567", getDeliveryBoyById("rider1")?.phone)
        }
        back()
        // Back returns to the Profile list, which holds the Emergency Contacts row.
        compose.waitFor("Emergency Contacts")
    }

    @Test
    fun settingsAreSavedAndReadBackOnReopen() {
        openProfile("Settings")
        compose.waitFor("Sound")
        // Sound starts on and auto-accept starts off. Each click is saved at once, as the two
        // reads below show without leaving the screen.
        switch(1).assertIsOn().performClick()
        switch(4).assertIsOff().performClick()
        switch(5).assertIsNotEnabled()
        assertFalse(setting("sound", true))
        assertTrue(setting("auto_accept", false))

        back()
        click("Settings")
        compose.waitFor("Sound")
        // Reopening rebuilds the switches from the saved values; switch 2 keeps its default of on.
        switch(1).assertIsOff()
        switch(2).assertIsOn()
        switch(4).assertIsOn()
    }

    @Test
    fun pushAndLocationRowsAskForMissingPermission() {
        openProfile("Settings")
        compose.waitFor("Push Notifications")
        // Turning off never asks.
        switch(0).performClick().assertIsOff()
        // Turning a row off saves false with no dialog.
        switch(3).performClick().assertIsOff()
        assertFalse(setting("push_notifications", true))
        assertFalse(setting("location", true))

        // Without the permission the row stays off and the dialog explains; Cancel closes it.
        switch(0).performClick().assertIsOff()
        // POST_NOTIFICATIONS is not granted at start, so turning push on opens the explaining
        // dialog instead.
        compose.waitFor("Notification permission is needed to receive delivery assignments and updates.")
        click("Cancel")
        // Cancel closes the dialog without requesting anything.
        compose.onNodeWithText("Permission Required").assertDoesNotExist()

        // Allow requests it; a grant turns the row on and saves it, a denial leaves it off.
        switch(0).performClick()
        click("Allow")
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, granted = true)
        switch(0).assertIsOn()
        assertTrue(setting("push_notifications", false))

        // Location was granted at start, so it is revoked here to force the request path.
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        switch(3).performClick().assertIsOff()
        compose.waitFor("Location permission is needed to track your deliveries.")
        click("Allow")
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, granted = false)
        switch(3).assertIsOff()
        assertFalse(setting("location", true))

        // Already granted: the row turns on at once.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission already held, the row turns on and saves true with no dialog.
        switch(3).performClick().assertIsOn()
        assertTrue(setting("location", false))
        compose.onNodeWithText("Permission Required").assertDoesNotExist()
    }

    /** Answers the open permission request as the system dialog would. */
    private fun answerPermission(permission: String, granted: Boolean) {
        val activity = shadowOf(compose.activity)
        // The pending request must ask for exactly this one permission.
        assertEquals(listOf(permission), activity.lastRequestedPermission.requestedPermissions.toList())
        // The grant is set before the result arrives, so a later permission check by the app
        // agrees with the result.
        if (granted) shadowOf(compose.activity.application).grantPermissions(permission)
        // These extras are the ones the platform's permission request screen returns and Activity
        // turns into a permissions result.
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // receiveResult matches the result to the pending request through that request's intent;
        // it runs on the UI thread.
        compose.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result) }
        compose.waitForIdle()
    }

    @Test
    fun emergencyContactOpensDialer() {
        openProfile("Emergency Contacts")
        listOf("Police", "Fire Service", "National Emergency").forEach { compose.waitFor(it) }
        click("Ambulance")
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dialer is not run; only the dial intent, with number 193, is recorded.
        assertEquals("tel:193", dial.dataString)
    }

    @Test
    fun signOutAsksThenClearsSessionAndOpensPhoneScreen() {
        // A stored token makes its removal on sign-out visible below.
        app.db.getReference("deliveryBoys/rider1/fcmToken").setValue("token-1")
        openProfile()
        // This matcher separates the dialog's clickable button from the profile row with the same
        // text.
        val confirm = hasText("Sign Out") and hasClickAction() and hasAnyAncestor(isDialog())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sign Out"))
        compose.onNodeWithText("1.0").assertExists() // the app's version
        click("Sign Out")
        compose.waitFor("Are you sure you want to sign out?")
        click("Cancel")
        // Cancel closes the dialog and keeps the session.
        compose.onNode(confirm).assertDoesNotExist()
        assertTrue(SessionManager.isLoggedIn())

        click("Sign Out")
        compose.onNode(confirm).performClick()
        compose.waitFor("Phone Number")
        assertFalse(SessionManager.isLoggedIn())
        // Signing out resets the rider id to an empty string and removes the rider's fcmToken.
        assertEquals("", SessionManager.getDeliveryBoyId())
        assertNull(app.db.getReference("deliveryBoys/rider1/fcmToken").get().result.value)
        // Nothing to go back to: Back leaves the app.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Only the phone screen is left, so Back finishes the activity.
        assertTrue(compose.activity.isFinishing)
    }
}
