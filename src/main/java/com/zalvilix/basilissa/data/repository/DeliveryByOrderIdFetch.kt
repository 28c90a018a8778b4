package com.zalvilix.basilissa.data.repository

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun fetchDeliveryByOrderId(orderId: String): DeliveryRecord? {
    return suspendCancellableCoroutine { continuation ->
        val deliveriesRef = DeliveryBoyRepository.database.getReference("deliveries")
        // Exact match on the orderId child; the listener resumes this suspended call with the
        // result.
        val query = deliveriesRef.orderByChild("orderId").equalTo(orderId)
        val listener = DeliveryByOrderIdListener(continuation)
        query.addListenerForSingleValueEvent(listener)
        // A timeout or a closed caller cancels this call; the listener then leaves the query.
        continuation.invokeOnCancellation { query.removeEventListener(listener) }
    }
}
