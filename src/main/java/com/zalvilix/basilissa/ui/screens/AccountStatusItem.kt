/*
 * Builds one lazy-list card that shows whether the delivery account is active. It reads the shared
 * state holder during composition, so assigning a new value to the holder redraws the card with
 * the new status.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData

class AccountStatusItem(
    private val deliveryBoyData: MutableState<DeliveryBoyData?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only the exact lowercase string "active" counts. A null holder value, a null status or
        // any other text such as "Active" shows Inactive in red.
        val isActive = deliveryBoyData.value?.status == "active"
        InfoCard(
            iconRes = R.drawable.ic_history,
            title = "Account Status",
            value = if (isActive) "Active" else "Inactive",
            valueColor = if (isActive) Color(0xFF4CAF50) else Color.Red
        )
    }
}
