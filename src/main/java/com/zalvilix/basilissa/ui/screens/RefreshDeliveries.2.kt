package com.zalvilix.basilissa.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData

// Refresh deliveries data
internal suspend inline fun refreshDeliveries(
    allDeliveries: State<List<DeliveryRecord>>,
    ongoingDeliveries: MutableState<List<DeliveryRecord>>,
    completedDeliveries: MutableState<List<DeliveryRecord>>,
    deliveryBoyId: MutableState<String>,
    earningsData: MutableState<EarningsData>
) {
    // An empty list updates nothing, so the previous ongoing, completed and earnings values stay
    // shown.
    if (allDeliveries.value.isNotEmpty()) {
        val ongoingList = allDeliveries.value.filter { delivery ->
            val status = delivery.status.lowercase()
            // Matching ignores case; a status in neither set appears in neither list.
            status == "assigned" || status == "picking_up" || status == "in_transit" || status == "picked_up"
        }
        ongoingDeliveries.value = ongoingList
        
        val completedList = allDeliveries.value.filter { delivery ->
            val status = delivery.status.lowercase()
            status == "delivered" || status == "cancelled" || status == "completed"
        }
        completedDeliveries.value = completedList
        
        // Without an id, earnings keep their previous value.
        if (deliveryBoyId.value.isNotEmpty()) {
            val actualEarnings = DeliveryBoyRepository.calculateEarnings(deliveryBoyId.value)
            earningsData.value = actualEarnings
        }
    }
}
