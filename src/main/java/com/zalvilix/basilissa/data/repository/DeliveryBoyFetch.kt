/*
 * Suspends until one read of deliveryBoys/<id> reaches DeliveryBoyListener, which resumes with the
 * parsed record, or with null.
 */
package com.zalvilix.basilissa.data.repository

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun fetchDeliveryBoy(deliveryBoyId: String): DeliveryBoyData? = suspendCancellableCoroutine { cont ->
    val ref = DeliveryBoyRepository.database.getReference("deliveryBoys/$deliveryBoyId")
    ref.addListenerForSingleValueEvent(DeliveryBoyListener(cont))
}
