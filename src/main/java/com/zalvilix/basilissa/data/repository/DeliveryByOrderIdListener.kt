/*
 * Completes a suspended order-id lookup from a single Firebase value event. The first child of the
 * result becomes a DeliveryRecord, and a failed read resumes the caller with null.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class DeliveryByOrderIdListener(
    private val continuation: CancellableContinuation<DeliveryRecord?>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Only the first matching child is used: extra deliveries with the same orderId are
        // ignored, and an empty result yields null.
        val firstChild = snapshot.children.firstOrNull()
        val result = firstChild?.let {
            // Missing fields fall back to an empty string, 0.0 or 0L, so a partial entry still
            // yields a record.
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
        continuation.resume(result)
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("DeliveryBoyRepository", "Error fetching delivery by orderId: ${error.message}")
        // Resuming with null makes a read error look the same to the caller as no match.
        continuation.resume(null)
    }
}
