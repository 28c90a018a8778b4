/*
 * Looks up one delivery boy by phone number and returns the profile, or null if there is no match,
 * an error, a timeout or an exception. It reads the whole deliveryBoys node once on the IO
 * dispatcher. The Firebase callback is turned into a suspending call with
 * suspendCancellableCoroutine, and withTimeout caps the wait at 15 seconds. Each child's stored
 * phone is compared by its last nine digits, and the first match is mapped into DeliveryBoyData,
 * with defaults filled in for missing fields.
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
 * Fetches the full delivery boy profile from Firebase by phone number.
 * Searches /deliveryBoys/ where phone matches.
 */
suspend fun getDeliveryBoyByPhone(phoneNumber: String): DeliveryBoyData? = withContext(Dispatchers.IO) {
    // The catch turns every exception into a null result, including the
    // TimeoutCancellationException that withTimeout throws.
    try {
        Log.d("DeliveryBoyRepository", "Fetching delivery boy data for phone: $phoneNumber")
        withTimeout(15000) {
            // Each of the two callbacks resumes the continuation exactly once.
            suspendCancellableCoroutine { continuation ->
                val deliveryBoysRef = DeliveryBoyRepository.database.getReference("deliveryBoys")
                // A single-value listener detaches after its first result. The entire deliveryBoys
                // subtree is downloaded, so the cost grows with the number of entries.
                deliveryBoysRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        var found: DeliveryBoyData? = null
                        // Children are scanned in snapshot order and the first match wins. Later
                        // entries with the same phone are ignored.
                        for (child in snapshot.children) {
                            val rawPhone = child.child("phone").value
                            // The stored phone may be a String or a Number, and both are reduced
                            // to digits only. For example, "+251 91-234-5678" becomes
                            // "251912345678". A missing phone becomes "".
                            val phone = when (rawPhone) {
                                is String -> rawPhone
                                is Number -> rawPhone.toString()
                                else -> rawPhone?.toString()
                            }
                                ?.replace(Regex("[^0-9]"), "") ?: ""
                            // This gives the same result on every iteration, because it depends
                            // only on the input.
                            val searchPhone = phoneNumber.replace(Regex("[^0-9]"), "")

                            // Compare by the last 9 digits
                            val storedSuffix = if (phone.length >= 9) phone.takeLast(9) else phone
                            // Numbers with fewer than nine digits are compared whole. For example,
                            // "0912345678" and "251912345678" both reduce to "912345678" and so
                            // match.
                            val searchSuffix = if (searchPhone.length >= 9) searchPhone.takeLast(9) else searchPhone

                            // The isNotEmpty check stops a child with no phone from matching an
                            // input that contains no digits, where both sides would be empty.
                            if (storedSuffix == searchSuffix && storedSuffix.isNotEmpty()) {
                                val statsSnap = child.child("stats")
                                // Absent or mistyped fields fall back to defaults: status
                                // "active", commissionRate 10.0, and empty strings or zeros
                                // elsewhere. The phone field keeps the raw stored form, not the
                                // digits-only form.
                                found = DeliveryBoyData(
                                    id = child.key ?: "",
                                    name = child.child("name").getValue(String::class.java) ?: "",
                                    accountId = child.child("accountId").getValue(String::class.java) ?: "",
                                    phone = rawPhone?.toString() ?: "",
                                    branchId = child.child("branchId").getValue(String::class.java) ?: "",
                                    branchName = child.child("branchName").getValue(String::class.java) ?: "",
                                    status = child.child("status").getValue(String::class.java) ?: "active",
                                    commissionRate = child.child("commissionRate").getValue(Double::class.java) ?: 10.0,
                                    totalDeliveries = child.child("totalDeliveries").getValue(Int::class.java) ?: 0,
                                    totalEarnings = child.child("totalEarnings").getValue(Double::class.java) ?: 0.0,
                                    vehicleType = child.child("vehicleType").getValue(String::class.java) ?: "",
                                    vehicleNumber = child.child("vehicleNumber").getValue(String::class.java) ?: "",
                                    profileImage = child.child("profileImage").getValue(String::class.java) ?: "",
                                    stats = DeliveryStats(
                                        daily = PeriodStats(
                                            deliveries = statsSnap.child("daily/deliveries").getValue(Int::class.java) ?: 0,
                                            earnings = statsSnap.child("daily/earnings").getValue(Double::class.java) ?: 0.0
                                        ),
                                        weekly = PeriodStats(
                                            deliveries = statsSnap.child("weekly/deliveries").getValue(Int::class.java) ?: 0,
                                            earnings = statsSnap.child("weekly/earnings").getValue(Double::class.java) ?: 0.0
                                        ),
                                        monthly = PeriodStats(
                                            deliveries = statsSnap.child("monthly/deliveries").getValue(Int::class.java) ?: 0,
                                            earnings = statsSnap.child("monthly/earnings").getValue(Double::class.java) ?: 0.0
                                        )
                                    )
                                )
                                // The loop ends at the first match, so found is set at most once.
                                break
                            }
                        }
                        Log.d("DeliveryBoyRepository", "Found delivery boy: ${found?.name}, Account ID: ${found?.accountId}")
                        continuation.resume(found)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.e("DeliveryBoyRepository", "Error fetching delivery boy: ${error.message}")
                        // A database error produces the same null as "not found", so callers
                        // cannot tell the two apart.
                        continuation.resume(null)
                    }
                })
            }
        }
    } catch (e: Exception) {
        Log.e("DeliveryBoyRepository", "Exception fetching delivery boy", e)
        null
    }
}
