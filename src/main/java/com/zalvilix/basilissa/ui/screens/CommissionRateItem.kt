/*
 * Builds a lazy-list card that shows the commission rate from the shared delivery-boy state, with
 * a percent sign appended.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData

class CommissionRateItem(
    private val deliveryBoyData: MutableState<DeliveryBoyData?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        InfoCard(
            iconRes = R.drawable.ic_earnings,
            title = "Commission Rate",
            value = "${deliveryBoyData.value?.commissionRate ?: 10.0}%"
        )
    }
}
