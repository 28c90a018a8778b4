/*
 * Looks up delivery boys in the Firebase Realtime Database by phone number, checks typed phone
 * input, and passes OTP sending and checking on to OtpRepository. checkDeliveryBoyExists reads the
 * deliveryBoys node once on the IO dispatcher and turns the listener callback into a suspend
 * result. Timeouts, database errors and exceptions come back as a DeliveryBoyCheckResult with an
 * error. validatePhoneNumber accepts only the nine-digit form without a leading 0, which is the
 * form the lookup compares against. The object's only shared state is the database instance.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object AuthRepository {

    /**
     * A single FirebaseDatabase instance, created when the object is first used and shared by
     * every lookup.
     */
    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    private const val TAG = "AuthRepository"

    /**
     * Check if delivery boy exists in Firebase by phone number
     * Queries: deliveryBoys → phone number
     */
    suspend fun checkDeliveryBoyExists(phoneNumber: String): DeliveryBoyCheckResult {
        // The try wraps the timeout, so an expired wait becomes an error result rather than a
        // thrown exception.
        return withContext(Dispatchers.IO) {
            try {
                // Waits at most 15000 ms (15 s). When time runs out, withTimeout throws
                // TimeoutCancellationException, and the catch below turns it into exists=false.
                withTimeout(15000) {
                    // Suspends until one of the listener callbacks resumes the continuation.
                    suspendCancellableCoroutine { continuation ->
                        val deliveryBoysRef = database.getReference("deliveryBoys")

                        Log.d(TAG, "Checking deliveryBoys for phone: $phoneNumber")

                        // The single-value listener delivers the whole deliveryBoys node once, so
                        // every record is downloaded and scanned on the device.
                        deliveryBoysRef.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                Log.d(TAG, "Firebase snapshot received, children count: ${snapshot.childrenCount}")

                                var exists = false
                                var deliveryBoyId: String? = null
                                var name: String? = null

                                for (deliveryBoy in snapshot.children) {
                                    val phoneFromDb = deliveryBoy.child("phone").value
                                    // The phone field may be stored as text or as a number, and
                                    // both become a string. A missing field gives null, which
                                    // never matches.
                                    val phoneString = when (phoneFromDb) {
                                        is String -> phoneFromDb
                                        is Long -> phoneFromDb.toString()
                                        is Number -> phoneFromDb.toString()
                                        else -> phoneFromDb?.toString()
                                    }

                                    Log.d(TAG, "Checking phone: $phoneString against $phoneNumber")

                                    // Check various phone number formats
                                    if (phoneString == phoneNumber ||
                                        phoneString == "+233$phoneNumber" ||
                                        phoneString == "0$phoneNumber") {
                                        // For input 201234567, stored values 201234567,
                                        // +233201234567 and 0201234567 all match. The first match
                                        // wins and the loop stops, so duplicates later in the node
                                        // are ignored.
                                        exists = true
                                        deliveryBoyId = deliveryBoy.key
                                        name = deliveryBoy.child("name").getValue(String::class.java)
                                        Log.d(TAG, "Found delivery boy: $name")
                                        break
                                    }
                                }

                                // Resumes only while the wait is still active, so nothing is
                                // resumed after the timeout has cancelled it.
                                if (continuation.isActive) {
                                    continuation.resume(
                                        DeliveryBoyCheckResult(
                                            exists = exists,
                                            deliveryBoyId = deliveryBoyId,
                                            name = name
                                        )
                                    )
                                }
                            }

                            override fun onCancelled(error: DatabaseError) {
                                Log.e(TAG, "Firebase error: ${error.message}, code: ${error.code}")
                                // A database error also reports exists=false, so callers must
                                // check error to tell a failure from "not found".
                                if (continuation.isActive) {
                                    continuation.resume(
                                        DeliveryBoyCheckResult(
                                            exists = false,
                                            error = "${error.message} (code: ${error.code})"
                                        )
                                    )
                                }
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                // This also catches the timeout. The message then comes from that exception, or is
                // "Unknown error" if it has none.
                Log.e(TAG, "Exception in checkDeliveryBoyExists", e)
                DeliveryBoyCheckResult(exists = false, error = e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Validate phone number format
     */
    fun validatePhoneNumber(phoneNumber: String): Pair<Boolean, String?> {
        // Only spaces and hyphens are removed. Any other stray characters are caught by the digit
        // check.
        val cleanedPhone = phoneNumber.replace(" ", "").replace("-", "")

        if (cleanedPhone.isEmpty()) {
            return Pair(false, "Please enter your phone number")
        }

        // The order of checks matters: "0201234567" gets the leading-0 message, not the nine-digit
        // one.
        if (cleanedPhone.startsWith("0")) {
            return Pair(false, "Phone number should not start with 0")
        }

        // Check if it's a valid 9-digit number
        if (cleanedPhone.length != 9) {
            return Pair(false, "Phone number must be 9 digits")
        }

        // Example: "20 123-4567" cleans to "201234567", which has no leading 0, nine characters
        // and only digits, so the result is (true, null).
        if (!cleanedPhone.all { it.isDigit() }) {
            return Pair(false, "Phone number must contain only digits")
        }

        return Pair(true, null)
    }

    /**
     * Send OTP
     */
    suspend fun sendOtp(phoneNumber: String): OtpSendResult {
        // Passes the number through unchanged; no validation happens here.
        return OtpRepository.sendOtp(phoneNumber)
    }

    /**
     * Verify OTP
     */
    fun verifyOtp(phoneNumber: String, code: String): OtpSendResult {
        // OtpRepository.verifyOtp takes the code first and the phone number second, the reverse of
        // this method's parameter order.
        return OtpRepository.verifyOtp(code, phoneNumber)
    }
}
