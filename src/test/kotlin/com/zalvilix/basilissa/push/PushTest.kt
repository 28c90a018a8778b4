/*
 * Tests the messaging and location services directly rather than through screens. Messages go into
 * DispatchMessagingService.onMessageReceived, and results are read from Robolectric's
 * NotificationManager shadow and the stored history. Other tests cover a new token being saved for
 * the signed-in rider and a posted notification's tap intent opening its delivery. One test hands
 * GPS fixes to LocationService and checks the database writes. Services are built by Robolectric
 * and driven by hand, since nothing here plays the system's part for them.
 */
package com.zalvilix.basilissa.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.service.DispatchMessagingService
import com.zalvilix.basilissa.service.LocationService
import com.zalvilix.basilissa.ui.screens.saveSettings
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = true, located = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The application context reads the same preferences file the service writes.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reads the shadow afresh on each access, so counts include every post so far.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val service by lazy { Robolectric.buildService(DispatchMessagingService::class.java).create().get() }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("dispatch@fcm").setData(mapOf(*data)).build())

    private fun history() = JSONArray(
        context.getSharedPreferences("dispatch_notifications", Context.MODE_PRIVATE).getString("notifications", "[]")
    ).let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun eachMessageTypeIsShownAndSaved() {
        push("type" to "delivery_assignment", "order_id" to "ORD-1001", "deliveryId" to "del1001", "customer_name" to "Abena Boateng")
        // Here the order id uses the camel-case key, while the assignment above uses order_id; the
        // history below shows both stored as orderId.
        push("type" to "delivery_update", "orderId" to "ORD-1002", "status" to "picked_up")
        push("type" to "order", "title" to "Order ready", "body" to "Collect ORD-1001", "order_id" to "ORD-1001")
        push("title" to "Shift", "message" to "Starts at 9")
        // This message carries a notification part built from FCM's gcm.n keys instead of data.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Heads up"); putString("gcm.n.body", "Rain")
        }))

        // Assignment, update and order types go to orders_channel, and the rest go to
        // general_channel. A set is compared, so post order is not checked.
        assertEquals(
            setOf("New Delivery Assignment" to "orders_channel", "Delivery Update" to "orders_channel",
                "Order ready" to "orders_channel", "Shift" to "general_channel", "Heads up" to "general_channel"),
            posted.map { it.extras.getString(Notification.EXTRA_TITLE) to it.channelId }.toSet()
        )
        // Missing ids are stored as empty strings. A message with no type is stored as general.
        // Only the four data messages are compared.
        assertEquals(
            listOf(
                listOf("delivery_assignment", "Order #ORD-1001 - Abena Boateng", "ORD-1001", "del1001"),
                listOf("delivery_update", "Order #ORD-1002 status: picked_up", "ORD-1002", ""),
                listOf("order", "Collect ORD-1001", "ORD-1001", ""),
                listOf("general", "Starts at 9", "", "")
            ),
            history().take(4).map { n -> listOf("type", "message", "orderId", "deliveryId").map { n.getString(it) } }
        )

        // With push notifications switched off nothing is shown, but the history still grows.
        saveSettings(context, "push_notifications", false)
        push("title" to "Quiet", "message" to "Not shown")
        // Still five posts, while the history gains a sixth entry.
        assertEquals(5, posted.size)
        assertEquals("Quiet", history().last().getString("title"))
    }

    @Test
    fun newTokenIsStoredAndSentForTheSignedInRider() {
        service.onNewToken("token-42")
        assertEquals("token-42", SessionManager.getFcmToken())
        // The token is kept locally and also written under the signed-in rider.
        assertEquals("token-42", app.db.getReference("deliveryBoys/rider1/fcmToken").get().result.value)
    }

    @Test
    fun tappingANotificationOpensItsDelivery() {
        compose.waitFor("Kwame Mensah")
        push("type" to "delivery_update", "order_id" to "ORD-1002", "status" to "in_transit")
        // single() fails unless exactly this one notification was posted.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // MainActivity is singleTop and already on top, so the tap arrives through onNewIntent.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.waitFor("Delivery Details")
        // The details for ORD-1002 load from the seeded data.
        compose.waitFor("Yaw Asante")
    }

    @Test
    fun gpsFixesAreSharedWhileADeliveryIsOngoing() {
        compose.waitFor("Abena Boateng")
        // Home starts tracking the first ongoing delivery; the system hands the intent to the service.
        val start = generateSequence { shadowOf(compose.activity.application).nextStartedService }.last()
        // The service is built with Home's own intent so it sees that intent's extras, and is
        // started with startId 1.
        val tracking = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lng: Double) {
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
            // Idling the main looper runs the location callbacks the simulated fix queued.
            shadowOf(Looper.getMainLooper()).idle()
        }

        fix(5.6037, -0.1870)
        // One fix is written both to the rider's location and to the delivery's driverLocation.
        for (path in listOf("deliveryBoys/rider1/location", "deliveries/del1001/driverLocation")) {
            assertEquals(5.6037, app.db.getReference("$path/lat").get().result.value)
            assertTrue(app.db.getReference("$path/updatedAt").get().result.value as Long > 0)
        }
        assertTrue(shadowOf(tracking.get()).lastForegroundNotification != null)

        // The stop action arrives as a second start command with startId 2.
        tracking.withIntent(Intent(context, LocationService::class.java).setAction(LocationService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(tracking.get()).isForegroundStopped)
        fix(5.7, -0.2)
        // After the stop, a new fix no longer changes the stored latitude.
        assertEquals(5.6037, app.db.getReference("deliveryBoys/rider1/location/lat").get().result.value)
    }
}
