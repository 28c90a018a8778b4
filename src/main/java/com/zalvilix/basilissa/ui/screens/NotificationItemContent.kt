/*
 * Renders the notification card at a lazy-list index and wires its tap to a remembered click
 * action.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NotificationItemContent(
    private val items: List<NotificationItem>,
    private val context: Context,
    private val onNotificationClick: (String) -> Unit,
    private val notifications: MutableState<List<NotificationItem>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from the captured items list, not from the live notifications state.
        val notification = items[index]
        // Keyed on context, notification and callback, so recomposition reuses the same action
        // until one of them changes.
        val onClick = remember(context, notification, onNotificationClick) {
            NotificationClickAction(context, notification, onNotificationClick, notifications)
        }
        NotificationCard(notification = notification, onClick = onClick)
    }
}
