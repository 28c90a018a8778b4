/*
 * Turns database snapshots into repository models. DeliveryBoyListener completes the one-shot read
 * started by fetchDeliveryBoy. It resumes with a DeliveryBoyData built from the node, or with null
 * when the node is missing or the read fails. DeliveryBoyDeliveriesListener stays attached for
 * real-time updates. On each change it filters the snapshot's child records to one delivery boy
 * and pushes the sorted list into a producer scope.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.ProducerScope

internal class DeliveryBoyListener(
    private val continuation: CancellableContinuation<DeliveryBoyData?>
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing node resumes with null, the same result as a failed read, so the caller cannot
        // tell the two apart.
        if (!snapshot.exists()) {
            continuation.resume(null)
            return
        }

        // Stats are read through nested paths such as daily/deliveries, and any missing period
        // count or earnings value falls back to zero.
        val statsSnapshot = snapshot.child("stats")

        // Absent fields take defaults: status becomes active and commissionRate becomes 10.0,
        // while other strings are empty and other numbers are zero. For example, a node holding
        // only name yields status active, commissionRate 10.0 and totalDeliveries 0.
        val deliveryBoy = DeliveryBoyData(
            id = snapshot.key ?: "",
            name = snapshot.child("name").getValue(String::class.java) ?: "",
            accountId = snapshot.child("accountId").getValue(String::class.java) ?: "",
            // The phone may be stored as text or as a number, so it is read as either.
            phone = snapshot.child("phone").value?.toString() ?: "",
            branchId = snapshot.child("branchId").getValue(String::class.java) ?: "",
            status = snapshot.child("status").getValue(String::class.java) ?: "active",
            commissionRate = snapshot.child("commissionRate").getValue(Double::class.java) ?: 10.0,
            totalDeliveries = snapshot.child("totalDeliveries").getValue(Int::class.java) ?: 0,
            totalEarnings = snapshot.child("totalEarnings").getValue(Double::class.java) ?: 0.0,
            stats = DeliveryStats(
                daily = PeriodStats(
                    deliveries = statsSnapshot.child("daily/deliveries").getValue(Int::class.java) ?: 0,
                    earnings = statsSnapshot.child("daily/earnings").getValue(Double::class.java) ?: 0.0
                ),
                weekly = PeriodStats(
                    deliveries = statsSnapshot.child("weekly/deliveries").getValue(Int::class.java) ?: 0,
                    earnings = statsSnapshot.child("weekly/earnings").getValue(Double::class.java) ?: 0.0
                ),
                monthly = PeriodStats(
                    deliveries = statsSnapshot.child("monthly/deliveries").getValue(Int::class.java) ?: 0,
                    earnings = statsSnapshot.child("monthly/earnings").getValue(Double::class.java) ?: 0.0
                )
            )
        )
        continuation.resume(deliveryBoy)
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("DeliveryBoyRepository", "Error fetching delivery boy by ID: ${error.message}")
        // The error is logged and turned into null rather than thrown, so the suspended caller
        // resumes normally.
        continuation.resume(null)
    }
}

/**
 * Listens to real-time delivery updates for a specific delivery boy and sends
 * the matching deliveries, newest assignment first, to the producer scope.
 */
class DeliveryBoyDeliveriesListener(
    private val deliveryBoyId: String,
    private val scope: ProducerScope<List<DeliveryRecord>>
) : ValueEventListener {
    /**
     * Each call rebuilds the whole list from the snapshot's children. Records whose deliveryBoyId
     * differs are dropped, and missing fields become empty strings or zero. The rest are sorted by
     * assignedAt, newest first, so records without assignedAt (0) come last. For example,
     * assignedAt values 5, 0 and 9 are emitted in the order 9, 5, 0.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val deliveries = snapshot.children
            .filter { it.child("deliveryBoyId").getValue(String::class.java) ?: "" == deliveryBoyId }
            .map {
                // The arguments are positional, so their order must match the order of
                // DeliveryRecord's constructor parameters.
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
        // trySend is used because onDataChange is not a suspend function and cannot call send.
        scope.trySend(deliveries)
    }

    override fun onCancelled(error: DatabaseError) {
        // Here the listener only logs; no value or error is sent to the scope.
        Log.e("DeliveryBoyRepository", "Error observing deliveries: ${error.message}")
    }
}
