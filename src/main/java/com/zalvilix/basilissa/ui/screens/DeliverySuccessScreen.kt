/*
 * Confirms a completed delivery with its order, customer, address and money figures, formatted to
 * two decimals, and leaves with onContinueClick. SuccessRow, the label and value row used here, is
 * also used by DeliveryDetailsScreen.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown after a delivery is marked delivered.
 */
@Composable
fun DeliverySuccessScreen(
    orderId: String,
    customerName: String,
    deliveryAddress: String,
    commissionEarned: Double,
    orderTotal: Double,
    onContinueClick: () -> Unit
) {
    // Everything is centred vertically and horizontally, inside 24 dp padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Delivery Completed!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                SuccessRow("Order", "#$orderId")
                SuccessRow("Customer", customerName)
                SuccessRow("Address", deliveryAddress)
                // %.2f rounds to two decimals, so 7.456 shows as "GHS 7.46".
                SuccessRow("Commission Earned", "GHS %.2f".format(commissionEarned))
                SuccessRow("Order Total", "GHS %.2f".format(orderTotal))
            }
        }
        Spacer(Modifier.height(24.dp))
        // The screen keeps no state; leaving depends on the caller's onContinueClick.
        Button(onClick = onContinueClick, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
    }
}

/**
 * Internal, so the other screens in the package can reuse it.
 */
@Composable
internal fun SuccessRow(label: String, value: String) {
    // The weighted label takes all the free width, which pushes the bold value to the right edge.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.Bold)
    }
}
