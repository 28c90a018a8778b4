/*
 * Draws one lazy-list row by looking up the delivery at the given index and showing it as a
 * history card with repeat and report-issue actions.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalvilix.basilissa.data.repository.DeliveryRecord

class DeliveryHistoryItem(
    private val items: List<DeliveryRecord>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val delivery = items[index]
        // Both callbacks are remembered without keys, so each row keeps the same function
        // references across recompositions.
        val onRepeat = remember { ::repeatDelivery }
        val onReportIssue = remember { ::reportDeliveryIssue }
        DeliveryHistoryCard(delivery, onRepeat, onReportIssue)
    }
}
