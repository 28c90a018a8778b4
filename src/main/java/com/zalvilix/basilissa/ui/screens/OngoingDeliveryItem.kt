/*
 * Draws one ongoing-delivery row from the delivery at the given index. It shows an ongoing card
 * that gets a keyless remembered track-order callback and a click action passing the delivery's id
 * to the handler.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalvilix.basilissa.data.repository.DeliveryRecord

class OngoingDeliveryItem(
    private val items: List<DeliveryRecord>,
    private val onDeliveryClick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val delivery = items[index]
        val onTrackOrder = remember { ::trackDeliveryOrder }
        // Click action is rebuilt only when the handler or the delivery changes
        val onClick = remember(onDeliveryClick, delivery) {
            DeliveryClickAction(onDeliveryClick, delivery)
        }
        OngoingDeliveryCard(delivery, onTrackOrder, onClick)
    }
}
