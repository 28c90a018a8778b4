/*
 * Two overloads keep delivery state current. The first polls the repository every 30 seconds and
 * leaves the first fetch to its caller. It loops forever and ends only when its coroutine is
 * cancelled, which happens at a delay. The second fetches no lists: it splits an already fetched
 * list by status into ongoing and completed and refreshes only earnings.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData

import kotlinx.coroutines.delay

/**
 * Periodic refresh loop that keeps delivery data, earnings, and the
 * unread notification count up to date every 30 seconds.
 */
suspend fun refreshDeliveries(
    context: Context,
    deliveryBoyId: MutableState<String>,
    ongoingDeliveries: MutableState<List<DeliveryRecord>>,
    completedDeliveries: MutableState<List<DeliveryRecord>>,
    earningsData: MutableState<EarningsData>,
    unreadNotificationCount: MutableIntState
) {
    // Checked once, so an id set after this returns does not start polling unless the function is
    // called again.
    if (deliveryBoyId.value.isEmpty()) return

    // Waits before the first fetch, so the first refresh lands 30 seconds after the call.
    delay(30000)

    while (true) {
        // The id is reread on every pass, so a changed id is picked up on the next cycle.
        ongoingDeliveries.value = DeliveryBoyRepository.getOngoingDeliveries(deliveryBoyId.value)
        completedDeliveries.value = DeliveryBoyRepository.getCompletedDeliveries(deliveryBoyId.value)
        earningsData.value = DeliveryBoyRepository.calculateEarnings(deliveryBoyId.value)
        unreadNotificationCount.intValue = getUnreadNotificationCount(context)
        delay(30000)
    }
}

// Refresh deliveries data
internal suspend inline fun refreshDeliveries(
    allDeliveries: State<List<DeliveryRecord>>,
    ongoingDeliveries: MutableState<List<DeliveryRecord>>,
    completedDeliveries: MutableState<List<DeliveryRecord>>,
    deliveryBoyId: MutableState<String>,
    earningsData: MutableState<EarningsData>
) {
    // An empty input leaves the previous ongoing and completed lists in place instead of clearing
    // them.
    if (allDeliveries.value.isNotEmpty()) {
        val ongoingList = allDeliveries.value.filter { delivery ->
            val status = delivery.status.lowercase()
            // Status is lowercased before matching, so "IN_TRANSIT" counts as ongoing; a status in
            // neither set, such as "pending", lands in neither list.
            status == "assigned" || status == "picking_up" || status == "in_transit" || status == "picked_up"
        }
        ongoingDeliveries.value = ongoingList
        
        val completedList = allDeliveries.value.filter { delivery ->
            val status = delivery.status.lowercase()
            status == "delivered" || status == "cancelled" || status == "completed"
        }
        completedDeliveries.value = completedList
        
        // Earnings are recomputed only when an id is known, even though the lists were already
        // split.
        if (deliveryBoyId.value.isNotEmpty()) {
            earningsData.value = DeliveryBoyRepository.calculateEarnings(deliveryBoyId.value)
        }
    }
}
