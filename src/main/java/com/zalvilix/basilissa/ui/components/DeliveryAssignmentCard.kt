/*
 * Lays out one assignment as a stateless card. The Accept and details buttons only call the
 * caller's lambdas, so the caller decides what each one does to that assignment.
 */
package com.zalvilix.basilissa.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.service.DeliveryAssignment

/**
 * One assignment: order, customer, pickup, address, amounts, and the Accept / details buttons.
 */
@Composable
fun DeliveryAssignmentCard(assignment: DeliveryAssignment, onAccept: () -> Unit, onViewDetails: () -> Unit) {
    // Full width with 8 dp above and below, so cards stacked in a list or pager keep a gap between
    // them.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Order #${assignment.orderId}", fontWeight = FontWeight.Bold)
        Text(assignment.customerName)
        Text("Pickup: ${assignment.pickupLocation}", style = MaterialTheme.typography.bodySmall)
        Text("Deliver to: ${assignment.deliveryAddress}", style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.padding(vertical = 8.dp)) {
            // The weight pushes the fee to the right edge. Both amounts are inserted as plain
            // template text, with no %.2f formatting.
            Text("Total: GHS ${assignment.orderTotal}", modifier = Modifier.weight(1f))
            Text("Fee: GHS ${assignment.deliveryFee}")
        }
        // Accept is the filled button and details the outlined one, both full width with 8 dp
        // between them.
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) { Text("Accept") }
        Spacer(Modifier.height(8.dp))
        // Only fires onViewDetails; the card keeps no state of its own.
        OutlinedButton(
            onClick = onViewDetails,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.DeliveryAssignmentPopupKt.viewDetailsLabel
        )
    }
}
