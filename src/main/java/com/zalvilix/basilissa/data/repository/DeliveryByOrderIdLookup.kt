package com.zalvilix.basilissa.data.repository

import android.util.Log
import kotlinx.coroutines.withTimeout

/**
 * Fetch a single delivery for a given orderId.
 * Returns null if no delivery is found, on error, or on timeout.
 * Times out after 15 seconds.
 */
suspend fun DeliveryBoyRepository.getDeliveryByOrderId(orderId: String): DeliveryRecord? {
    return try {
        withTimeout(15_000L) {
            fetchDeliveryByOrderId(orderId)
        }
    } catch (e: Exception) {
        Log.e("DeliveryBoyRepository", "Exception fetching delivery by orderId", e)
        null
    }
}
