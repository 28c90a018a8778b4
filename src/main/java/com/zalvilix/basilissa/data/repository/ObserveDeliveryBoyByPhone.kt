/*
 * Streams the delivery boy whose stored phone matches a given number, as an extension run inside a
 * producer's scope. A single listener on the whole "deliveryBoys" node is called with each
 * snapshot. Each call scans every child, compares phones by their trailing digits, and builds the
 * first match into a DeliveryBoyData with nested period stats. It then sends that record, or null
 * when nothing matches. awaitClose keeps the producer suspended until the channel closes, then
 * detaches the listener.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<DeliveryBoyData?>.observeDeliveryBoyByPhone(phoneNumber: String) {
    val ref = DeliveryBoyRepository.database.getReference("deliveryBoys")
    val listener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Starting at null means an empty node, or one with no matching child, still sends a
            // null to collectors.
            var deliveryBoy: DeliveryBoyData? = null
                
                for (child in snapshot.children) {
                    // The phone field may be stored as text or as a number
                    val phoneValue = child.child("phone").value
                    // The Long and Number branches give the same text as the general fallback, so
                    // any non-null value becomes a string and only a missing field gives null.
                    val phone = when {
                        phoneValue is String -> phoneValue
                        phoneValue is Long -> phoneValue.toString()
                        phoneValue is Number -> phoneValue.toString()
                        phoneValue != null -> phoneValue.toString()
                        else -> null
                    }
                    
                    // Normalize phones for comparison (remove all non-digit characters, use last 9 digits)
                    // First remove all non-numeric characters
                    val cleanPhone = phone?.replace(Regex("[^0-9]"), "") ?: ""
                    // The search number is cleaned again for each child, with the same result each
                    // time.
                    val cleanSearchPhone = phoneNumber.replace(Regex("[^0-9]"), "")
                    
                    
                    // Compare using last 9 digits
                    val phoneDigits = if (cleanPhone.length >= 9) cleanPhone.takeLast(9) else cleanPhone
                    // Example: a search for "+34 612-345-678" cleans to "34612345678" and keeps
                    // "612345678", so it matches a stored "612345678". Numbers shorter than nine
                    // digits are compared whole.
                    val searchDigits = if (cleanSearchPhone.length >= 9) cleanSearchPhone.takeLast(9) else cleanSearchPhone
                    
                    // The non-empty check stops a child with no phone (cleaned to "") from
                    // matching a search that has no digits.
                    if (phoneDigits == searchDigits && phoneDigits.isNotEmpty()) {
                        
                        // Get stats
                        val statsSnapshot = child.child("stats")
                        
                        // Each missing field falls back to a default: empty strings, status
                        // "active", commission rate 10.0 and zero counts.
                        deliveryBoy = DeliveryBoyData(
                            id = child.key ?: "",
                            name = child.child("name").getValue(String::class.java) ?: "",
                            accountId = child.child("accountId").getValue(String::class.java) ?: "",
                            phone = phone ?: "",
                            branchId = child.child("branchId").getValue(String::class.java) ?: "",
                            status = child.child("status").getValue(String::class.java) ?: "active",
                            commissionRate = child.child("commissionRate").getValue(Double::class.java) ?: 10.0,
                            totalDeliveries = child.child("totalDeliveries").getValue(Int::class.java) ?: 0,
                            totalEarnings = child.child("totalEarnings").getValue(Double::class.java) ?: 0.0,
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
                        // Only the first match in snapshot order is used; later children with the
                        // same trailing digits are ignored.
                        break
                    }
                }
                
            // trySend does not suspend, and its result is not checked, so the value is dropped if
            // the channel cannot take it.
            trySend(deliveryBoy)
        }
        
        override fun onCancelled(error: DatabaseError) {
            // The read failed: the flow closes with the error, so collectors stop waiting.
            Log.e("DeliveryBoyRepository", "Error observing delivery boy: ${error.message}")
            close(error.toException())
        }
    }
    
    // The listener is called once with the current data, then again on each change under the node.
    ref.addValueEventListener(listener)
    
    awaitClose {
        ref.removeEventListener(listener)
    }
}
