/*
 * Sends a delivery's next status to DeliveryBoyRepository and sets a busy flag while the update
 * runs. If the update succeeds with "delivered", the record's order, customer and money fields go
 * to the callback. Any other successful status reloads the record by deliveryId and shows a toast.
 * If the update fails, an error toast is shown.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord

internal suspend fun handleDeliveryStatusUpdate(
    del: DeliveryRecord,
    nextStatus: String,
    onDeliveryCompleted: (String, String?, String?, Double, Double) -> Unit,
    deliveryId: String,
    context: Context,
    isUpdatingStatus: MutableState<Boolean>,
    delivery: MutableState<DeliveryRecord?>
) {
    isUpdatingStatus.value = true
    val success = DeliveryBoyRepository.updateDeliveryStatus(del.id, nextStatus, del.orderId)
    if (success) {
        if (nextStatus == "delivered") {
            onDeliveryCompleted(
                del.orderId,
                del.customerName,
                del.deliveryAddress,
                del.commission,
                del.orderTotal
            )
        } else {
            delivery.value = DeliveryBoyRepository.getDeliveryById(deliveryId)
            // The status is turned into readable text, so "out_for_delivery" shows as "Status
            // updated to Out for delivery".
            Toast.makeText(
                context,
                "Status updated to ${nextStatus.replace("_", " ").replaceFirstChar { it.uppercase() }}",
                Toast.LENGTH_SHORT
            ).show()
        }
    } else {
        Toast.makeText(context, "Failed to update status", Toast.LENGTH_SHORT).show()
    }
    isUpdatingStatus.value = false
}
