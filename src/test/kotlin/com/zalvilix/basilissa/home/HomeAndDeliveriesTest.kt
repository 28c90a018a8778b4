/*
 * Exercises the home screen and the delivery flow of the signed-in sample rider through
 * MainActivity, plus two repository functions called directly. Pushes are fed into a
 * DispatchMessagingService built by Robolectric, and the database is read back through read.
 * Started activities and services are taken from Robolectric's shadows. Several tests change the
 * database before or after the first screen loads, then wait for the text the screen should show.
 */
package com.zalvilix.basilissa.home

import android.Manifest
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData
import com.zalvilix.basilissa.service.DispatchMessagingService
import com.zalvilix.basilissa.service.LocationService
import com.zalvilix.basilissa.ui.screens.refreshDeliveries
import com.zalvilix.basilissa.ui.screens.saveSettings
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class HomeAndDeliveriesTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = true)
    /**
     * Passes a StandardTestDispatcher to the compose rule as its effect context.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Reads the current value at a path straight from the Task's result, without awaiting it.
     */
    private fun read(path: String): Any? = app.db.getReference(path).get().result.value

    /**
     * Simulates a system back press on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** A delivery of rider1 not yet taken on, as the dispatcher leaves it before pushing. */
    private fun addPendingDelivery() = app.db.getReference("deliveries/del3001").setValue(
        mapOf("orderId" to "ORD-3001", "deliveryBoyId" to "rider1", "status" to "pending",
            "customerName" to "Esi Ofori", "assignedAt" to System.currentTimeMillis())
    )

    /** An assignment push as FCM delivers it (no delivery id, so Home looks it up by order id). */
    private fun pushAssignment(orderId: String) = Robolectric.buildService(DispatchMessagingService::class.java)
        .create().get().onMessageReceived(
            RemoteMessage.Builder("rider@fcm").setData(
                mapOf("type" to "delivery_assignment", "order_id" to orderId, "customer_name" to "Esi Ofori", "order_total" to "40.00")
            ).build()
        )

    @Test
    fun homeShowsOngoingDeliveriesAndAsksBeforeExit() {
        compose.waitFor("Kwame Mensah")
        compose.waitFor("Abena Boateng")
        compose.onNodeWithText("Yaw Asante").assertExists()
        // Efua's delivery is finished, so it is not among the ongoing cards.
        compose.onNodeWithText("Efua Mensah").assertDoesNotExist()
        // Location permission is missing, so Home asks for it for the ongoing delivery.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // Track opens the card's address in a maps app.
        compose.onNode(hasText("Track") and hasAnyAncestor(hasText("Abena Boateng"))).performClick()
        // Takes recorded activity starts in order until the first ACTION_VIEW, skipping any
        // others. The address is percent-encoded, with space as %20 and comma as %2C.
        assertEquals("geo:0,0?q=12%20Oxford%20Street%2C%20Osu",
            generateSequence { shadowOf(compose.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }.dataString)

        // Back on Home opens the exit dialog; Stay closes it and leaves the activity running.
        back()
        compose.waitFor("Exit App")
        click("Stay")
        compose.onNodeWithText("Exit App").assertDoesNotExist()
        assertTrue(!compose.activity.isFinishing)
        back()
        // This is an exact text match, so it waits for the Exit button, not the Exit App title.
        compose.waitFor("Exit")
        click("Exit")
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun deliveryStepsThroughStatusesToSuccessAndHome() {
        // A "+" in a route argument comes through as it is, not as a space.
        app.db.getReference("deliveries/del1001/deliveryAddress").setValue("12+14 Oxford Street, Osu")
        compose.waitFor("Abena Boateng")
        click("Abena Boateng")
        compose.waitFor("Start Pickup")
        // Each button advances one status: Start Pickup leads to Picking up, Start Delivery to In
        // transit.
        click("Start Pickup")
        compose.waitFor("Picking up")
        click("Start Delivery")
        compose.waitFor("In transit")
        // The order's status follows the delivery's.
        assertEquals("in_transit", read("orders/ORD-1001/status"))
        click("Mark as Delivered")
        compose.waitFor("Delivery Completed!")
        listOf("#ORD-1001", "Abena Boateng", "12+14 Oxford Street, Osu", "GHS 3.50", "GHS 85.00")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Marking the delivery as delivered writes the status and a non-zero completedAt.
        assertEquals("delivered", read("deliveries/del1001/status"))
        assertTrue(read("deliveries/del1001/completedAt") as Long > 0)

        click("Continue")
        compose.waitFor("Yaw Asante")
        compose.waitFor("GHS 3.50")
        // Back on Home, the delivered card is gone while Yaw Asante's remains.
        compose.onNodeWithText("Abena Boateng").assertDoesNotExist()
    }

    @Test
    fun assignmentPopupClosesAcceptsAndOpensDetails() {
        compose.waitFor("Abena Boateng")
        // Granted here so accepting can start location tracking.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        addPendingDelivery()

        pushAssignment("ORD-3001")
        compose.waitFor("Order #ORD-3001")
        // Close dismisses the popup without accepting, so the delivery stays pending.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Accept").assertDoesNotExist()
        assertEquals("pending", read("deliveries/del3001/status"))

        // A second push for the same order opens the popup again.
        pushAssignment("ORD-3001")
        compose.waitFor("Accept")
        click("Accept")
        // The pending delivery was written without money fields, and its card shows GHS 0.00.
        compose.waitFor("Assigned · GHS 0.00")
        assertEquals("assigned", read("deliveries/del3001/status"))
        // The newest ongoing delivery is the one tracked.
        val services = generateSequence { shadowOf(compose.activity.application).nextStartedService }.toList()
        assertEquals("del3001", services.last().getStringExtra(LocationService.EXTRA_DELIVERY_ID))

        // ORD-1002 is already Yaw Asante's ongoing delivery, so the popup offers its details
        // instead of Accept.
        pushAssignment("ORD-1002")
        compose.waitFor("View Delivery Details")
        click("View Delivery Details")
        compose.waitFor("Mark as Delivered")
        compose.onNodeWithText("Yaw Asante").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("3") // unread badge: the three pushes
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.waitFor("New Delivery Assignment")
    }

    @Test
    fun autoAcceptTakesAssignmentWithoutPopup() {
        compose.waitFor("Abena Boateng")
        // Saved straight into the preferences before the push arrives.
        saveSettings(compose.activity, "auto_accept", true)
        addPendingDelivery()
        pushAssignment("ORD-3001")
        // The delivery is accepted without the popup ever offering Accept.
        compose.waitFor("Assigned · GHS 0.00")
        assertEquals("assigned", read("deliveries/del3001/status"))
        compose.onNodeWithText("Accept").assertDoesNotExist()
    }

    @Test
    fun updateDeliveryStatusSyncsOrderAndNotifiesUser() = runBlocking {
        // delivery status -> order status, user notification title
        val steps = listOf(
            Triple("picking_up", "picking_up", "Order Picked Up! 📦"),
            Triple("picked_up", "picking_up", "Order Picked Up! 📦"),
            Triple("in_transit", "in_transit", "On the Way! 🚴"),
            Triple("accepted", "accepted", "Delivery Update"),
            Triple("delivered", "completed", "Order Delivered! 🎊")
        )
        for ((status, orderStatus, title) in steps) {
            // Returns true on each step, and every write is checked right after.
            assertTrue(DeliveryBoyRepository.updateDeliveryStatus("del1001", status, "ORD-1001"))
            assertEquals(status, read("deliveries/del1001/status"))
            assertEquals(orderStatus, read("orders/ORD-1001/status"))
            // The last child under the order's user is taken as the notification just written.
            val note = app.db.getReference("users/user1/notifications").get().result.children.last()
            assertEquals(title, note.child("title").value)
            // accepted has no title of its own, so it gets the generic title and a message naming
            // the status; completedAt is still unset.
            if (status == "accepted") {
                assertEquals("Your order ORD-1001 status: accepted", note.child("message").value)
                assertNull(read("deliveries/del1001/completedAt"))
            }
        }
        // Only the delivered step sets completedAt.
        assertTrue(read("deliveries/del1001/completedAt") as Long > 0)

        // Without an order id only the delivery changes.
        DeliveryBoyRepository.updateDeliveryStatus("del2001", "in_transit")
        assertEquals("in_transit", read("deliveries/del2001/status"))
        assertEquals("assigned", read("orders/ORD-2001/status"))
    }

    @Test
    fun refreshDeliveriesSplitsOngoingAndFinished() = runBlocking {
        // The statuses mix upper and lower case, and matching ignores case.
        val statuses = listOf("assigned", "Picking_Up", "in_transit", "picked_up", "delivered", "cancelled", "COMPLETED", "pending")
        val all = mutableStateOf(statuses.map { DeliveryRecord(id = it, status = it) })
        val ongoing = mutableStateOf(emptyList<DeliveryRecord>())
        val completed = mutableStateOf(emptyList<DeliveryRecord>())
        val earnings = mutableStateOf(EarningsData())
        refreshDeliveries(all, ongoing, completed, mutableStateOf("rider1"), earnings)
        // The first four are ongoing.
        assertEquals(statuses.take(4), ongoing.value.map { it.id })
        // delivered, cancelled and COMPLETED are finished; pending lands in neither list.
        assertEquals(statuses.subList(4, 7), completed.value.map { it.id })
        // Earnings come from the database for rider1, not from the list passed in.
        assertEquals(2, earnings.value.totalDeliveries) // rider1's finished deliveries in the database

        // An empty snapshot leaves what is shown.
        all.value = emptyList()
        refreshDeliveries(all, ongoing, completed, mutableStateOf("rider1"), mutableStateOf(EarningsData()))
        // ongoing still holds the four from the first call.
        assertEquals(4, ongoing.value.size)
    }
}
