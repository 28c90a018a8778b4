/*
 * Draws one ongoing delivery as a card, together with the status formatter it uses and a maps
 * launcher that can serve as its Track action. The card's tap and the Track button have separate
 * handlers, one to open the delivery and one passed the Context and the record.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.data.repository.DeliveryRecord

/**
 * One ongoing delivery on Home; tapping the card opens it, "Track" opens its address in a maps app.
 */
@Composable
fun OngoingDeliveryCard(
    delivery: DeliveryRecord,
    onTrackOrder: (Context, DeliveryRecord) -> Unit,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Order #${delivery.orderId}", fontWeight = FontWeight.Bold)
            Text(delivery.customerName)
            Text(delivery.deliveryAddress, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Example: status "pending" with orderTotal 40.0 reads "Pending · GHS 40.00"; only
                // the first character is upper-cased, and every underscore becomes a space.
                Text(
                    "${statusLabel(delivery.status)} · GHS %.2f".format(delivery.orderTotal),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { onTrackOrder(context, delivery) }) { Text("Track") }
            }
        }
    }
}

/**
 * "in_transit" reads "In transit", as in the status toast.
 */
internal fun statusLabel(status: String): String =
    status.replace("_", " ").replaceFirstChar { it.uppercase() }

/**
 * Opens the delivery address in a maps app through a geo: intent.
 */
fun trackDeliveryOrder(context: Context, delivery: DeliveryRecord) {
    // Uri.encode escapes spaces, commas and other reserved characters so the whole address stays
    // one q value, e.g. "12 Oak St" becomes "12%20Oak%20St". The 0,0 coordinates with q ask the
    // maps app to search the text rather than mark a fixed point.
    val uri = Uri.parse("geo:0,0?q=" + Uri.encode(delivery.deliveryAddress))
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
