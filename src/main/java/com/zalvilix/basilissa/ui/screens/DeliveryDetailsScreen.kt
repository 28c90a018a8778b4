/*
 * Loads one delivery when deliveryId is known and shows its details with a single action button.
 * The effect tries the id as a delivery id, then as an order id, and fills the delivery state. The
 * screen then shows a spinner, "Delivery not found" or the details. The button's step comes from
 * the current status. Its tap hands the record, the target status and the screen's state holders
 * to handleDeliveryStatusUpdate, and null text fields are turned into "" before onDelivered.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import kotlinx.coroutines.launch

/**
 * One delivery read by id; the button moves it one step along
 * assigned -> picking_up -> in_transit -> delivered.
 */
@Composable
fun DeliveryDetailsScreen(
    deliveryId: String,
    onBack: () -> Unit,
    onDelivered: (String, String, String, Double, Double) -> Unit
) {
    // Captured during composition so the click coroutine can hand it to
    // handleDeliveryStatusUpdate.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val delivery = remember { mutableStateOf<DeliveryRecord?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isUpdatingStatus = remember { mutableStateOf(false) }
    // Adapts nullable customer and address to the non-null onDelivered, so a missing name arrives
    // as "".
    val onDeliveryCompleted: (String, String?, String?, Double, Double) -> Unit = { orderId, customer, address, commission, total ->
        onDelivered(orderId, customer ?: "", address ?: "", commission, total)
    }

    // Keyed on deliveryId, so the lookup runs again only when the id changes.
    LaunchedEffect(deliveryId) {
        // A notification may name only the order: then the delivery is found by its order id.
        delivery.value = DeliveryBoyRepository.getDeliveryById(deliveryId) ?: DeliveryBoyRepository.getDeliveryByOrderId(deliveryId)
        // Set false whether or not a record was found, which turns an unknown id into "Delivery
        // not found" rather than an endless spinner.
        isLoading.value = false
    }

    Scaffold(
        topBar = { BackTopBar("Delivery Details", onBack) }
    ) { padding ->
        val del = delivery.value
        // Three states share this slot: loading, loaded but absent, and present.
        if (del == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (isLoading.value) CircularProgressIndicator() else Text("Delivery not found")
            }
            // Ends the Scaffold content early so the details below are never composed without a
            // record.
            return@Scaffold
        }
        // The next step and its button label; a finished delivery has none.
        val next = when (del.status.lowercase()) {
            "assigned" -> "picking_up" to "Start Pickup"
            "picking_up", "picked_up" -> "in_transit" to "Start Delivery"
            "in_transit" -> "delivered" to "Mark as Delivered"
            else -> null
        }
        Column(modifier = Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    SuccessRow("Order", "#${del.orderId}")
                    SuccessRow("Customer", del.customerName)
                    SuccessRow("Phone", del.customerPhone)
                    SuccessRow("Pickup", del.pickupLocation)
                    SuccessRow("Address", del.deliveryAddress)
                    // Two decimals in the default locale: 12.5 shows as "GHS 12.50".
                    SuccessRow("Order Total", "GHS %.2f".format(del.orderTotal))
                    SuccessRow("Delivery Fee", "GHS %.2f".format(del.deliveryFee))
                    SuccessRow("Status", statusLabel(del.status))
                }
            }
            Spacer(Modifier.height(24.dp))
            if (next != null) {
                // Composed only while a next step exists.
                Button(
                    onClick = {
                        scope.launch {
                            // Gets the record, the target status, the completion adapter, the id,
                            // the context, the updating flag and the delivery state. The button
                            // stays disabled while that flag is true.
                            handleDeliveryStatusUpdate(del, next.first, onDeliveryCompleted, del.id, context, isUpdatingStatus, delivery)
                        }
                    },
                    enabled = !isUpdatingStatus.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(next.second) }
            }
        }
    }
}
