package com.zalvilix.basilissa.data.repository

/**
 * Return finished deliveries for a given delivery boy (delivered, cancelled or completed).
 */
suspend fun DeliveryBoyRepository.getCompletedDeliveries(deliveryBoyId: String): List<DeliveryRecord> {
    val all = getAssignedDeliveries(deliveryBoyId)
    // Matching ignores case, so "Delivered" counts; every other status is dropped.
    return all.filter { it.status.lowercase() in listOf("delivered", "cancelled", "completed") }
}
