package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope

/**
 * Listens to real-time delivery updates for a specific delivery boy and sends
 * the matching deliveries, newest assignment first, to the producer scope.
 */
class DeliveryBoyListener(
    private val deliveryBoyId: String,
    private val scope: ProducerScope<List<DeliveryRecord>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // The whole "deliveries" node is read and filtered here, so a change to any delivery
        // re-sends this boy's full list.
        val deliveries = snapshot.children
            .filter { it.child("deliveryBoyId").getValue(String::class.java) ?: "" == deliveryBoyId }
            .map {
                // A missing assignedAt reads as 0L, so such records end up last after the
                // descending sort.
                DeliveryRecord(
                    it.key ?: "",
                    it.child("orderId").getValue(String::class.java) ?: "",
                    it.child("customerName").getValue(String::class.java) ?: "",
                    it.child("customerPhone").getValue(String::class.java) ?: "",
                    it.child("pickupLocation").getValue(String::class.java) ?: "",
                    it.child("deliveryAddress").getValue(String::class.java) ?: "",
                    it.child("branchId").getValue(String::class.java) ?: "",
                    it.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                    it.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                    it.child("commission").getValue(Double::class.java) ?: 0.0,
                    it.child("status").getValue(String::class.java) ?: "",
                    it.child("assignedAt").getValue(Long::class.java) ?: 0L,
                    it.child("completedAt").getValue(Long::class.java) ?: 0L
                )
            }
            .sortedByDescending { it.assignedAt }
        // trySend never suspends; if the channel cannot take the list, this update is dropped.
        scope.trySend(deliveries)
    }

    /**
     * Only logs, and no list is sent for this error.
     */
    override fun onCancelled(error: DatabaseError) {
        Log.e("DeliveryBoyRepository", "Error observing deliveries: ${error.message}")
    }
}
