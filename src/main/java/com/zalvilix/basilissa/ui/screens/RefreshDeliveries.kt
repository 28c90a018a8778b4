package com.zalvilix.basilissa.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
    // The id is checked once; if it is empty here the loop never starts, even if the id is set
    // later.
    if (deliveryBoyId.value.isEmpty()) return

    delay(30000)

    // Ends only when the calling coroutine is cancelled.
    while (true) {
        // The id is re-read on every pass.
        ongoingDeliveries.value = DeliveryBoyRepository.getOngoingDeliveries(deliveryBoyId.value)
        completedDeliveries.value = DeliveryBoyRepository.getCompletedDeliveries(deliveryBoyId.value)
        earningsData.value = DeliveryBoyRepository.calculateEarnings(deliveryBoyId.value)
        unreadNotificationCount.intValue = getUnreadNotificationCount(context)
        delay(30000)
    }
}
