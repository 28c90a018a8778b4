/*
 * Lists four fixed emergency contacts under a back bar, one card each, in list order. Each card
 * shows a tinted icon, a name, a description and the number. A tap on the card builds a tel: URI
 * from the number and passes it to the dialer.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R

/**
 * Ghana's emergency numbers.
 */
private val emergencyContacts = listOf(
    EmergencyContact("Police", "191", R.drawable.ic_home, "Ghana Police Service", Color(0xFF1565C0)),
    EmergencyContact("Fire Service", "192", R.drawable.ic_notification, "Ghana National Fire Service", Color(0xFFD32F2F)),
    EmergencyContact("Ambulance", "193", R.drawable.ic_history, "National Ambulance Service", Color(0xFF2E7D32)),
    EmergencyContact("National Emergency", "112", R.drawable.ic_settings, "All emergency services", Color(0xFFF57C00))
)

/**
 * Tapping a contact opens the dialer with its number; nothing is called directly.
 */
@Composable
fun EmergencyScreen(onBack: () -> Unit) {
    // Taken from composition because the click lambda needs it to start the dialer.
    val context = LocalContext.current
    Scaffold(
        topBar = { BackTopBar("Emergency Contacts", onBack) }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            // One card per entry, in list order, so Police appears first and the national 112 line
            // last.
            items(emergencyContacts) { contact ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clickable {
                            // ACTION_DIAL fills in the dialer, for example tel:191, and needs no
                            // call permission.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.number}")))
                        }
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The tint replaces the drawable's own colours with the contact's colour.
                        Icon(painterResource(contact.icon), contentDescription = null, modifier = Modifier.size(32.dp), tint = contact.color)
                        Spacer(Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(contact.name, fontWeight = FontWeight.Bold)
                            Text(contact.description, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                        }
                        // The number repeats the contact's colour so it matches the icon.
                        Text(contact.number, color = contact.color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
    }
}
