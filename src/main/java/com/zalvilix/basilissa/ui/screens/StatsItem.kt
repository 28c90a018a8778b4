/*
 * Passes StatsCard the all-time delivery and earnings totals plus daily, weekly and monthly
 * figures, all taken from the shared delivery-boy state. The holder is read during composition, so
 * a new value redraws the card.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.data.repository.DeliveryBoyData

class StatsItem(
    private val deliveryBoyData: MutableState<DeliveryBoyData?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each figure is resolved on its own. A null stats block, or a null daily, weekly or
        // monthly block, zeroes only the figures beneath it. With no data at all, every count is 0
        // and every earnings figure is 0.0, so an empty result looks the same as real zeros.
        StatsCard(
            totalDeliveries = deliveryBoyData.value?.totalDeliveries ?: 0,
            totalEarnings = deliveryBoyData.value?.totalEarnings ?: 0.0,
            dailyDeliveries = deliveryBoyData.value?.stats?.daily?.deliveries ?: 0,
            dailyEarnings = deliveryBoyData.value?.stats?.daily?.earnings ?: 0.0,
            weeklyDeliveries = deliveryBoyData.value?.stats?.weekly?.deliveries ?: 0,
            weeklyEarnings = deliveryBoyData.value?.stats?.weekly?.earnings ?: 0.0,
            monthlyDeliveries = deliveryBoyData.value?.stats?.monthly?.deliveries ?: 0,
            monthlyEarnings = deliveryBoyData.value?.stats?.monthly?.earnings ?: 0.0
        )
    }
}
