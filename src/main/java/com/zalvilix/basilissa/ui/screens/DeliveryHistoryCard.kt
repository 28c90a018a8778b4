/*
 * Draws a finished delivery as a card and supplies the two actions a caller can pass in. The card
 * reads the context itself and hands it with the record to onRepeat and onReportIssue.
 * repeatDelivery and reportDeliveryIssue fit those parameters: one opens a directions link, the
 * other an e-mail draft.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One finished delivery in History, with the repeat and report-issue actions.
 */
@Composable
fun DeliveryHistoryCard(
    delivery: DeliveryRecord,
    onRepeat: (Context, DeliveryRecord) -> Unit,
    onReportIssue: (Context, DeliveryRecord) -> Unit
) {
    // Read here because both actions start activities and need a context.
    val context = LocalContext.current
    // A completedAt of 0 or less falls back to the assignment time.
    val time = delivery.completedAt.takeIf { it > 0L } ?: delivery.assignedAt
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Order #${delivery.orderId}", fontWeight = FontWeight.Bold)
            Text(delivery.customerName)
            Text(delivery.deliveryAddress, style = MaterialTheme.typography.bodySmall)
            // The pattern gives a two-digit day, a short month name, the year and a 24-hour time,
            // with the month name in the device language.
            Text(
                "${statusLabel(delivery.status)} · " +
                    SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(time)),
                style = MaterialTheme.typography.bodySmall
            )
            // Two decimals, so 40 shows as "GHS 40.00".
            Text("GHS %.2f".format(delivery.orderTotal), fontWeight = FontWeight.Bold)
            Row {
                TextButton(onClick = { onRepeat(context, delivery) }) { Text("Repeat") }
                TextButton(onClick = { onReportIssue(context, delivery) }) { Text("Report Issue") }
            }
        }
    }
}

/**
 * Opens the route from the pickup to the delivery address again in a maps app.
 */
fun repeatDelivery(context: Context, delivery: DeliveryRecord) {
    // Uri.encode escapes spaces, commas and "&", so "Osu, Accra" becomes "Osu%2C%20Accra" and
    // cannot break the query into extra parameters.
    val uri = Uri.parse(
        "https://www.google.com/maps/dir/?api=1&origin=" + Uri.encode(delivery.pickupLocation) +
            "&destination=" + Uri.encode(delivery.deliveryAddress)
    )
    // ACTION_VIEW on an https link lets the system pick a maps app or a browser.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

/**
 * Opens an e-mail draft about the order, naming its order id.
 */
fun reportDeliveryIssue(context: Context, delivery: DeliveryRecord) {
    // ACTION_SENDTO with a bare "mailto:" limits the choice to e-mail apps and leaves the
    // recipient empty.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        putExtra(Intent.EXTRA_SUBJECT, "Issue with order #${delivery.orderId}")
        // The body names both ids and ends in ": " so the rider can type the problem straight
        // after.
        putExtra(Intent.EXTRA_TEXT, "Order #${delivery.orderId} (delivery ${delivery.id}): ")
    }
    context.startActivity(intent)
}
