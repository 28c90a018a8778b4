/*
 * Receives Firebase Cloud Messaging traffic for the dispatch app. A message with a data map is
 * routed by its "type" key to one handler, which posts a system notification through
 * NotificationHelper and appends an entry to a JSON array kept in the "dispatch_notifications"
 * preferences. A message with only a notification part is shown directly. New tokens are stored
 * through SessionManager and written to deliveryBoys/<id>/fcmToken in Realtime Database when a
 * delivery boy ID is known. SessionManager is initialised in onCreate, before the token callback
 * reads from it.
 */
package com.zalvilix.basilissa.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.util.NotificationHelper
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Firebase Cloud Messaging service for Dispatch app.
 * Handles new tokens, incoming messages, and notification navigation.
 * 
 * Notification Types:
 * - delivery_assignment: New delivery assigned to delivery boy
 * - delivery_update: Order status changed
 * - order: General order notification
 * - general: General announcements
 */
class DispatchMessagingService : FirebaseMessagingService() {
    
    /**
     * onDeliveryAssigned is a single shared slot: assigning a new listener replaces the previous
     * one, and while it is null an assignment is only shown as a notification and saved to
     * history.
     */
    companion object {
        private const val TAG = "DispatchFCMService"
        
        // Callback for when a delivery assignment arrives
        var onDeliveryAssigned: ((DeliveryAssignment) -> Unit)? = null
    }
    
    override fun onCreate() {
        super.onCreate()
        // SessionManager must be initialised before onNewToken saves the token or reads the
        // delivery boy ID, and onCreate runs before any callback on the service.
        SessionManager.init(applicationContext)
    }

    /**
     * Called when a new FCM token is generated.
     */
    override fun onNewToken(token: String) {
        // The token is stored locally first, so it is kept even when sendTokenToServer finds no
        // delivery boy ID and skips the database write.
        super.onNewToken(token)
        Log.d(TAG, "===========================================")
        Log.d(TAG, "NEW FCM TOKEN RECEIVED")
        Log.d(TAG, "===========================================")
        
        // Save token to SessionManager for later use
        SessionManager.saveFcmToken(token)
        
        // Send token to server immediately
        sendTokenToServer(token)
    }

    /**
     * Called when a message is received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        
        Log.d(TAG, "===========================================")
        Log.d(TAG, "MESSAGE RECEIVED!")
        Log.d(TAG, "From: ${remoteMessage.from}")
        Log.d(TAG, "Data: ${remoteMessage.data}")
        Log.d(TAG, "===========================================")
        
        // Handle data payload
        val data = remoteMessage.data
        // A data map takes priority: if a message carries both data and a notification part, only
        // the data path runs and the notification's title and body are ignored. A message with
        // neither is logged and dropped.
        if (data.isNotEmpty()) {
            handleDataMessage(data)
        } 
        // Handle notification payload
        else if (remoteMessage.notification != null) {
            val title = remoteMessage.notification?.title ?: "Basilissa Dispatch"
            val body = remoteMessage.notification?.body ?: ""
            NotificationHelper.showNotification(this, title, body, "general_channel")
        }
    }
    
    /**
     * Handle data payload message with type-based routing
     */
    private fun handleDataMessage(data: Map<String, String>) {
        // Keys are looked up under a snake_case name first and a camelCase name second, and a
        // missing type routes to the general handler.
        val type = data["type"] ?: "general"
        val title = data["title"] ?: "Basilissa Dispatch"
        val body = data["message"] ?: data["body"] ?: ""
        val orderId = data["order_id"] ?: data["orderId"] ?: ""
        // orderId and status here only feed the log line below; each handler reads its own fields
        // from the map again.
        val status = data["status"] ?: data["delivery_status"] ?: ""
        
        Log.d(TAG, "handleDataMessage - type: $type, title: $title, orderId: $orderId, status: $status")
        
        // Any type other than the three listed ends in handleGeneralNotification with the title
        // and body resolved above. For example, {"type":"promo","body":"Hi"} shows "Basilissa
        // Dispatch" with the text "Hi".
        when (type) {
            "delivery_assignment" -> {
                handleDeliveryAssignment(data)
            }
            "delivery_update" -> {
                handleDeliveryUpdate(data)
            }
            "order" -> {
                handleOrderNotification(data)
            }
            else -> {
                handleGeneralNotification(title, body)
            }
        }
    }
    
    /**
     * Handle new delivery assignment notification
     */
    private fun handleDeliveryAssignment(data: Map<String, String>) {
        // Each field prefers the snake_case key, then the camelCase key, then a default, and
        // amounts default to "0.00". The notification gets the total prefixed with "GHS ", while
        // the assignment object keeps the raw value. The steps run in the order notification,
        // listener, history.
        val orderId = data["order_id"] ?: data["orderId"] ?: ""
        val deliveryId = data["delivery_id"] ?: data["deliveryId"] ?: ""
        val customerName = data["customer_name"] ?: data["customerName"] ?: "Customer"
        val customerPhone = data["customer_phone"] ?: data["customerPhone"] ?: ""
        val pickupLocation = data["pickup_location"] ?: data["pickupLocation"] ?: ""
        val deliveryAddress = data["delivery_address"] ?: data["deliveryAddress"] ?: ""
        val orderTotal = data["order_total"] ?: data["orderTotal"] ?: "0.00"
        val deliveryFee = data["delivery_fee"] ?: data["deliveryFee"] ?: "0.00"
        
        // Create assignment object
        val assignment = DeliveryAssignment(
            orderId = orderId,
            deliveryId = deliveryId,
            customerName = customerName,
            customerPhone = customerPhone,
            pickupLocation = pickupLocation,
            deliveryAddress = deliveryAddress,
            orderTotal = orderTotal,
            deliveryFee = deliveryFee,
            status = "assigned",
            assignedAt = System.currentTimeMillis()
        )
        
        // Show assignment notification
        NotificationHelper.showDeliveryAssignmentNotification(
            context = this,
            orderId = orderId,
            customerName = customerName,
            pickupLocation = pickupLocation,
            deliveryAddress = deliveryAddress,
            orderTotal = "GHS $orderTotal"
        )
        
        // Notify listeners
        onDeliveryAssigned?.invoke(assignment)
        
        // Save to notification history
        saveNotificationToHistory(
            title = "New Delivery Assignment",
            message = "Order #$orderId - $customerName",
            type = "delivery_assignment",
            orderId = orderId,
            deliveryId = deliveryId
        )
    }
    
    /**
     * Handle delivery status update notification
     */
    private fun handleDeliveryUpdate(data: Map<String, String>) {
        val orderId = data["order_id"] ?: data["orderId"] ?: ""
        // Only the "status" key is read here, not the "delivery_status" fallback that
        // handleDataMessage uses for logging.
        val status = data["status"] ?: ""
        val title = data["title"] ?: "Delivery Update"
        // Without a message key, the text is built from the fields: order_id "A12" with status
        // "picked_up" gives "Order #A12 status: picked_up".
        val message = data["message"] ?: "Order #$orderId status: $status"
        
        // Show notification with navigation to order details
        NotificationHelper.showNotificationWithNavigation(
            context = this,
            title = title,
            message = message,
            channelId = "orders_channel",
            screen = "order_details",
            orderId = orderId,
            status = status
        )
        
        // Save to history
        saveNotificationToHistory(
            title = title,
            message = message,
            type = "delivery_update",
            orderId = orderId
        )
    }
    
    /**
     * Handle general order notification
     */
    private fun handleOrderNotification(data: Map<String, String>) {
        val title = data["title"] ?: "Order Update"
        // Unlike handleDeliveryUpdate, a missing message falls back to body and then to an empty
        // string rather than to generated text. Both handlers post to orders_channel and open
        // order_details.
        val message = data["message"] ?: data["body"] ?: ""
        val orderId = data["order_id"] ?: data["orderId"] ?: ""
        val status = data["status"] ?: ""
        
        NotificationHelper.showNotificationWithNavigation(
            context = this,
            title = title,
            message = message,
            channelId = "orders_channel",
            screen = "order_details",
            orderId = orderId,
            status = status
        )
        
        saveNotificationToHistory(
            title = title,
            message = message,
            type = "order",
            orderId = orderId
        )
    }
    
    /**
     * Handle general notification
     */
    private fun handleGeneralNotification(title: String, message: String) {
        NotificationHelper.showNotification(
            context = this,
            title = title,
            message = message,
            channelId = "general_channel"
        )
        
        // General entries are stored with an empty orderId.
        saveNotificationToHistory(
            title = title,
            message = message,
            type = "general",
            orderId = ""
        )
    }
    
    /**
     * Save notification to local history
     */
    private fun saveNotificationToHistory(
        title: String,
        message: String,
        type: String,
        orderId: String,
        deliveryId: String = ""
    ) {
        // The history is updated by read-modify-write: the whole array string is read, extended by
        // one object, and written back. Each entry holds the quoted fields, a timestamp in
        // milliseconds, and read=false.
        val prefs = getSharedPreferences("dispatch_notifications", MODE_PRIVATE)
        // A missing key is treated as an empty array.
        val existingJson = prefs.getString("notifications", "[]") ?: "[]"
        
        // Create notification JSON (values are escaped so payload text cannot break the array)
        val newNotification = "{\"title\":${JSONObject.quote(title)},\"message\":${JSONObject.quote(message)},\"type\":${JSONObject.quote(type)},\"orderId\":${JSONObject.quote(orderId)},\"deliveryId\":${JSONObject.quote(deliveryId)},\"timestamp\":${System.currentTimeMillis()},\"read\":false}"
        
        // Append to existing (simple JSON array append)
        val updatedJson = if (existingJson == "[]") {
            "[$newNotification]"
        } else {
            // Dropping the final character removes the closing bracket. For example, "[{a}]"
            // becomes "[{a}" and then "[{a},{b}]", which assumes the stored string ends with "]".
            existingJson.dropLast(1) + ",$newNotification]"
        }
        
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("notifications", updatedJson).apply()
    }
    
    /**
     * Save FCM token to Firebase Realtime Database for delivery boy
     */
    private fun sendTokenToServer(token: String) {
        val deliveryBoyId = SessionManager.getDeliveryBoyId()
        // Without a delivery boy ID the token is not uploaded here and stays in SessionManager
        // only.
        if (deliveryBoyId.isNotBlank()) {
            FirebaseDatabase.getInstance()
                .getReference("deliveryBoys")
                .child(deliveryBoyId)
                .child("fcmToken")
                .setValue(token)
                .addOnSuccessListener {
                    Log.d(TAG, "FCM token saved for delivery boy: $deliveryBoyId")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to save FCM token: ${e.message}")
                }
        } else {
            Log.d(TAG, "No delivery boy ID, FCM token saved locally only")
        }
    }
}
