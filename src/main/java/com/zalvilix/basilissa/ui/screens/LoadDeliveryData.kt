/*
 * Loads the courier's profile, ongoing and completed deliveries, earnings and unread notification
 * count into Compose state holders, with a loading flag set around the work. The phone lookup
 * gives the profile, and its id keys every later repository call; if the lookup returns null, the
 * id already held by SessionManager is used instead. An empty phone number or an empty resolved id
 * ends the load early, refreshing only the notification count.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zalvilix.basilissa.data.repository.DeliveryBoyData
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone

/**
 * Initial data load: fetches delivery boy info, ongoing/completed deliveries,
 * earnings, and the unread notification count.
 */
suspend fun loadDeliveryData(
    phoneNumber: String,
    context: Context,
    isInitialLoading: MutableState<Boolean>,
    deliveryBoyData: MutableState<DeliveryBoyData?>,
    deliveryBoyId: MutableState<String>,
    ongoingDeliveries: MutableState<List<DeliveryRecord>>,
    completedDeliveries: MutableState<List<DeliveryRecord>>,
    earningsData: MutableState<EarningsData>,
    unreadNotificationCount: MutableIntState
) {
    // Set before any suspending call so the UI can show loading; every return path below clears it
    // again.
    isInitialLoading.value = true

    if (phoneNumber.isEmpty()) {
        unreadNotificationCount.intValue = getUnreadNotificationCount(context)
        isInitialLoading.value = false
        return
    }

    val deliveryBoy = getDeliveryBoyByPhone(phoneNumber)
    deliveryBoyData.value = deliveryBoy

    // A null profile with a stored session id still loads deliveries, while deliveryBoyData stays
    // null.
    val id = deliveryBoy?.id ?: SessionManager.getDeliveryBoyId()
    deliveryBoyId.value = id

    // Empty only when neither the lookup nor the session supplied an id, so no deliveries or
    // earnings are fetched.
    if (id.isEmpty()) {
        unreadNotificationCount.intValue = getUnreadNotificationCount(context)
        isInitialLoading.value = false
        return
    }

    // Ensure session is saved
    if (deliveryBoy != null && SessionManager.getDeliveryBoyId().isEmpty()) {
        // Written only when no id is stored yet, so an existing session is never overwritten here.
        SessionManager.saveSession(
            phoneNumber,
            deliveryBoy.id,
            deliveryBoy.name,
            deliveryBoy.accountId
        )
    }

    // Load deliveries
    ongoingDeliveries.value = DeliveryBoyRepository.getOngoingDeliveries(id)
    completedDeliveries.value = DeliveryBoyRepository.getCompletedDeliveries(id)
    // Earnings come from the repository by id, not from the two lists just loaded.
    earningsData.value = DeliveryBoyRepository.calculateEarnings(id)
    unreadNotificationCount.intValue = getUnreadNotificationCount(context)
    isInitialLoading.value = false
}
