/*
 * Reads the single node deliveries/<deliveryId> once on the IO dispatcher and maps it into a
 * DeliveryRecord. The Firebase callback is bridged with suspendCancellableCoroutine and bounded by
 * a 15-second withTimeout. A missing node, a database error, a timeout or any exception all
 * produce null. Fields that are present but missing from the node get empty-string or zero
 * defaults.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Fetches a single delivery record by its Firebase ID.
 */
suspend fun getDeliveryById(deliveryId: String): DeliveryRecord? = withContext(Dispatchers.IO) {
    // The catch includes the TimeoutCancellationException from withTimeout, so a slow read returns
    // null instead of throwing.
    try {
        withTimeout(15000) {
            suspendCancellableCoroutine { continuation ->
                val ref = DeliveryBoyRepository.database.getReference("deliveries").child(deliveryId)
                ref.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // An absent node yields null rather than a record full of defaults. The
                        // return is needed so that the continuation is not resumed a second time.
                        if (!snapshot.exists()) {
                            continuation.resume(null)
                            return
                        }
                        // Each missing or mistyped field falls back to "" or zero. Because
                        // assignedAt and completedAt become 0L when absent, callers cannot tell an
                        // absent timestamp from a stored zero.
                        val record = DeliveryRecord(
                            id = snapshot.key ?: "",
                            orderId = snapshot.child("orderId").getValue(String::class.java) ?: "",
                            customerName = snapshot.child("customerName").getValue(String::class.java) ?: "",
                            customerPhone = snapshot.child("customerPhone").getValue(String::class.java) ?: "",
                            pickupLocation = snapshot.child("pickupLocation").getValue(String::class.java) ?: "",
                            deliveryAddress = snapshot.child("deliveryAddress").getValue(String::class.java) ?: "",
                            branchId = snapshot.child("branchId").getValue(String::class.java) ?: "",
                            orderTotal = snapshot.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                            deliveryFee = snapshot.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                            commission = snapshot.child("commission").getValue(Double::class.java) ?: 0.0,
                            status = snapshot.child("status").getValue(String::class.java) ?: "",
                            assignedAt = snapshot.child("assignedAt").getValue(Long::class.java) ?: 0L,
                            completedAt = snapshot.child("completedAt").getValue(Long::class.java) ?: 0L
                        )
                        continuation.resume(record)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.e("DeliveryBoyRepository", "Error fetching delivery: ${error.message}")
                        // An error is reported as null, which is indistinguishable from a missing
                        // delivery.
                        continuation.resume(null)
                    }
                })
            }
        }
    } catch (e: Exception) {
        // The exception is logged with its stack trace before null is returned.
        Log.e("DeliveryBoyRepository", "Exception fetching delivery by ID", e)
        null
    }
}
