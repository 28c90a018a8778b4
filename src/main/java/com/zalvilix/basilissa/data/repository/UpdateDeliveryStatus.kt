/*
 * Sets a delivery's status and copies it onto the linked order, then notifies the order's user.
 * Every write and the read are started as asynchronous tasks whose outcome is only logged. The
 * function returns true once they are started, not once they succeed. It returns false only if
 * something throws before then. The notification read is not ordered after the order write, so it
 * may see the order before or after the update.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

suspend fun updateDeliveryStatus(
    deliveryId: String,
    orderId: String,
    newStatus: String
): Boolean {
    return try {
        val db = DeliveryBoyRepository.database

        // Update delivery status
        val updates = mutableMapOf<String, Any>(
            "status" to newStatus
        )
        
        // The match ignores case, so "Delivered" also stamps completedAt.
        if (newStatus.lowercase() in listOf("delivered", "completed")) {
            updates["completedAt"] = System.currentTimeMillis()
        }
        
        // updateChildren writes only the listed keys and leaves the delivery's other fields as
        // they are.
        db.getReference("deliveries").child(deliveryId).updateChildren(updates)
            .addOnSuccessListener {
                Log.d("DeliveryBoyRepository", "Delivery status updated to: $newStatus")
            }
            .addOnFailureListener { e ->
                Log.e("DeliveryBoyRepository", "Failed to update delivery status: ${e.message}")
            }

        // Also update the order status to match delivery status
        // Only update if orderId is provided and not empty
        if (orderId.isNotEmpty()) {
            // deliveryStatus keeps newStatus exactly as passed, with its case unchanged.
            val orderUpdates = mutableMapOf<String, Any>(
                "deliveryStatus" to newStatus,
                "updatedAt" to System.currentTimeMillis()
            )
            
            // Map delivery status to order status
            when (newStatus.lowercase()) {
                "picking_up" -> {
                    // The three en-route statuses all map to "out_for_delivery". Any status not
                    // listed below still writes deliveryStatus and updatedAt but leaves the
                    // order's status alone.
                    orderUpdates["status"] = "out_for_delivery"
                }
                "picked_up" -> {
                    orderUpdates["status"] = "out_for_delivery"
                }
                "in_transit" -> {
                    orderUpdates["status"] = "out_for_delivery"
                }
                "delivered" -> {
                    // Both final statuses mark the order delivered and paid.
                    orderUpdates["status"] = "delivered"
                    // Each timestamp comes from its own clock call, so deliveredAt, updatedAt and
                    // completedAt can differ by a few milliseconds.
                    orderUpdates["deliveredAt"] = System.currentTimeMillis()
                    orderUpdates["paymentStatus"] = "paid"
                }
                "completed" -> {
                    orderUpdates["status"] = "delivered"
                    orderUpdates["deliveredAt"] = System.currentTimeMillis()
                    orderUpdates["paymentStatus"] = "paid"
                }
            }
            
            db.getReference("orders").child(orderId).updateChildren(orderUpdates)
                .addOnSuccessListener {
                    Log.d("DeliveryBoyRepository", "Order status updated to: $newStatus")
                }
                .addOnFailureListener { e ->
                    Log.e("DeliveryBoyRepository", "Failed to update order status: ${e.message}")
                }

            // Send notification to user
            db.getReference("orders").child(orderId).addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(orderSnapshot: DataSnapshot) {
                        val userId = orderSnapshot.child("userId").getValue(String::class.java)
                        // The order's key is used when the order has no orderId field.
                        val orderIdValue = orderSnapshot.child("orderId").getValue(String::class.java) ?: orderId
                        
                        // No notification is sent for an order without a userId.
                        if (userId != null) {
                            DeliveryBoyRepository.sendUserNotification(userId, newStatus, orderIdValue)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.e("DeliveryBoyRepository", "Error getting order for notification: ${error.message}")
                    }
                }
            )
        }

        // Reaching here means the tasks were started; it says nothing about whether they
        // succeeded.
        true
    } catch (e: Exception) {
        Log.e("DeliveryBoyRepository", "Exception updating delivery status", e)
        false
    }
}
