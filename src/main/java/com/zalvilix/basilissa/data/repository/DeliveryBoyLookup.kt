package com.zalvilix.basilissa.data.repository

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Null means a missing record, a database error or a 15-second timeout.
 */
internal suspend fun getDeliveryBoyById(deliveryBoyId: String): DeliveryBoyData? {
    return try {
        withTimeout(15_000L) { fetchDeliveryBoy(deliveryBoyId) }
    } catch (e: Exception) {
        // A cancelled caller is not a missing record, so its cancellation goes on; only a timeout
        // or an error gives null.
        currentCoroutineContext().ensureActive()
        Log.e("DeliveryBoyRepository", "Exception fetching delivery boy by ID", e)
        null
    }
}
