/*
 * Holds composable lambdas as values inside nested singleton objects, so the same instances are
 * reused wherever they are referenced instead of new lambdas being created at each use. The values
 * are an icon, a bold button label, and a preview that feeds two sample assignments into
 * DeliveryAssignmentPopup. None of them reads state; each only emits UI when it is invoked inside
 * a composition.
 */
package com.zalvilix.basilissa.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.service.DeliveryAssignment

object ComposableSingletons {
    object DeliveryAssignmentPopupKt {
        /**
         * Draws the ic_back drawable as a gray 24 dp icon, with "Close" as its accessibility
         * description.
         */
        val closeIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(id = R.drawable.ic_back),
                contentDescription = "Close",
                modifier = Modifier.size(24.dp),
                tint = Color.Gray
            )
        }

        /**
         * Typed with a RowScope receiver so it can be passed as the content slot of a row-based
         * composable such as a Material 3 button.
         */
        val viewDetailsLabel: @Composable RowScope.() -> Unit = {
            Text("View Delivery Details", fontWeight = FontWeight.Bold)
        }

        // Sample data for previewing the popup.
        val popupPreview: @Composable () -> Unit = {
            val sampleAssignments = listOf(
                DeliveryAssignment(
                    orderId = "ORD-260118-001",
                    customerName = "Sample Customer A",
                    customerPhone = "+000 00 000 0001",
                    pickupLocation = "Basilissa - Accra Mall",
                    deliveryAddress = "East Legon, Accra",
                    orderTotal = "85.00",
                    deliveryFee = "12.00",
                    status = "assigned",
                    assignedAt = System.currentTimeMillis()
                ),
                DeliveryAssignment(
                    orderId = "ORD-260118-002",
                    customerName = "Sample Customer B",
                    customerPhone = "+000 00 000 0002",
                    pickupLocation = "Basilissa - Osu",
                    deliveryAddress = "Airport Residential",
                    orderTotal = "120.00",
                    deliveryFee = "15.00",
                    status = "assigned",
                    assignedAt = System.currentTimeMillis()
                )
            )
            DeliveryAssignmentPopup(
                sampleAssignments,
                true,
                {},
                {},
                {}
            )
        }
    }
}
