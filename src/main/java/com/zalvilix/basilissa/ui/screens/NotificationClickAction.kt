/*
 * On a tap, marks the notification read, flags it read in the shared list, then forwards one id to
 * the callback.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class NotificationClickAction(
    private val context: Context,
    private val notification: NotificationItem,
    private val onNotificationClick: (String) -> Unit,
    private val notifications: MutableState<List<NotificationItem>>
) : () -> Unit {

    override operator fun invoke() {
        markNotificationAsRead(context, notification.id)
        // Assigning a new mapped list lets observers see the change; every entry with this id is
        // flagged.
        notifications.value = notifications.value.map { item ->
            if (item.id == notification.id) item.copy(read = true) else item
        }

        // The delivery id takes precedence; if both ids are empty, the callback is skipped.
        if (notification.deliveryId.isNotEmpty()) {
            onNotificationClick(notification.deliveryId)
            return
        }

        if (notification.orderId.isNotEmpty()) {
            onNotificationClick(notification.orderId)
        }
    }
}
