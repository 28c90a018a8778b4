/*
 * Exposes the database's "deliveries" node as a flow for one delivery boy, built with
 * callbackFlow.
 */
package com.zalvilix.basilissa.data.repository

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun DeliveryBoyRepository.observeDeliveries(deliveryBoyId: String): Flow<List<DeliveryRecord>> {
    return deliveryBoyDeliveriesFlow(deliveryBoyId)
}

internal fun deliveryBoyDeliveriesFlow(deliveryBoyId: String): Flow<List<DeliveryRecord>> = callbackFlow {
    val deliveriesRef = DeliveryBoyRepository.database.getReference("deliveries")
    val listener = DeliveryBoyDeliveriesListener(deliveryBoyId, this)
    deliveriesRef.addValueEventListener(listener)
    // Without this removal, the listener would stay attached after collection stops and keep
    // receiving updates.
    awaitClose { deliveriesRef.removeEventListener(listener) }
}
