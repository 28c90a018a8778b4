package com.zalvilix.basilissa.data.repository

/**
 * Fetch deliveries for a delivery boy that are awaiting or in progress (i.e. status is
 * "assigned", "picking_up", "in_transit", or "picked_up").
 */
suspend fun DeliveryBoyRepository.getOngoingDeliveries(deliveryBoyId: String): List<DeliveryRecord> {
    val allAssigned = getAssignedDeliveries(deliveryBoyId)
    return allAssigned.filter { record ->
        val status = record.status.lowercase()
        status in listOf("assigned", "picking_up", "in_transit", "picked_up")
    }
}
