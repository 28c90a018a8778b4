package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.zalvilix.basilissa.data.repository.DeliveryRecord

/**
 * Recent Transactions row for the delivery at the given index.
 */
internal fun recentDeliveryItem(
    recentDeliveries: MutableState<List<DeliveryRecord>>,
    formatTimeAgo: (Long) -> String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val recent by recentDeliveries
    val record = recent[index]
    TransactionItem(
        "Delivery Commission",
        "Order #${record.orderId}",
        "+GHS " + String.format("%.0f", record.deliveryFee),
        // Falls back to the assignment time when the delivery has no completion time yet
        formatTimeAgo(record.completedAt.takeIf { it > 0L } ?: record.assignedAt)
    )
}
