/*
 * Tests the rider app's notification history from start to finish. A signed-in app starts on Home,
 * and pushes go straight into the messaging service's onMessageReceived on the test thread. Both
 * the history screen and the stored list are checked. The list is a JSON array in the
 * "dispatch_notifications" preferences under "notifications", stored oldest first, and history()
 * parses it raw so tests can read each entry's read flag.
 */
package com.zalvilix.basilissa.notifications

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.service.DispatchMessagingService
import com.zalvilix.basilissa.ui.screens.getUnreadNotificationCount
import com.zalvilix.basilissa.ui.screens.markNotificationAsRead
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class NotificationsTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val context: Context get() = compose.activity
    /**
     * The service is lazy, so it is created only when a test first pushes, after both rules have
     * started the app.
     */
    private val service by lazy { Robolectric.buildService(DispatchMessagingService::class.java).create().get() }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("dispatch@fcm").setData(mapOf(*data)).build())

    private fun history() = JSONArray(
        context.getSharedPreferences("dispatch_notifications", Context.MODE_PRIVATE).getString("notifications", "[]")
    )

    /**
     * Gives the y of the node's top edge in root coordinates, so a smaller value sits higher on
     * screen. It throws unless exactly one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun historyShowsNewestFirstAndTapOpensDelivery() {
        compose.waitFor("Kwame Mensah")
        compose.onNodeWithContentDescription("Notifications").performClick()
        // The history starts empty, and going back first means the pushes below arrive while Home
        // is showing.
        compose.waitFor("No notifications yet")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("Ongoing Deliveries")

        push("type" to "delivery_assignment", "order_id" to "ORD-1001", "customer_name" to "Abena Boateng")
        // Home opens a popup for the assignment, so the test waits up to 10 s for its Close
        // button.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Close").performClick() // Home's assignment popup
        push("title" to "Shift", "message" to "Starts at 9")
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitFor("Shift")
        // Shift came second yet sits above the assignment, so the screen lists the newest first.
        assertTrue(top("Shift") < top("New Delivery Assignment"))

        compose.onNodeWithText("New Delivery Assignment").performClick()
        compose.waitFor("12 Oxford Street, Osu")
        compose.onNodeWithText("Start Pickup").performClick() // reloads by the delivery's own id
        compose.waitFor("Start Delivery")
        // Opening the assignment marked it read, so only Shift stays unread. The assignment is
        // entry 0 because the stored list is oldest first.
        assertEquals(1, getUnreadNotificationCount(context))
        assertTrue(history().getJSONObject(0).getBoolean("read"))
    }

    @Test
    fun unreadCountAndMarkReadFollowTheHistory() {
        // Two entries with one timestamp stay apart; a read one is not counted.
        val entry = """{"title":"T","message":"M","type":"general","orderId":"","deliveryId":"","timestamp":1000,"read":%s}"""
        context.getSharedPreferences("dispatch_notifications", Context.MODE_PRIVATE).edit()
            .putString("notifications", "[${entry.format("false")},${entry.format("false")},${entry.format("true")}]").commit()
        assertEquals(2, getUnreadNotificationCount(context))

        // This id names timestamp 1000 and position 1. Only the second of the two same-timestamp
        // entries changes, so the unread count drops from 2 to 1.
        markNotificationAsRead(context, "1000_1")
        assertEquals(listOf(false, true, true), List(3) { history().getJSONObject(it).getBoolean("read") })

        // The service keeps appending to the rewritten history.
        push("title" to "Later", "message" to "x")
        // Three seeded entries plus one pushed make 4. One unread entry left from before plus the
        // new one make 2.
        assertEquals(4, history().length())
        assertEquals(2, getUnreadNotificationCount(context))
    }
}
