/*
 * Shows a rider's earnings and recent finished deliveries. On entry, or when the phone number
 * changes, the rider is looked up by phone. If found, the earnings totals and completed deliveries
 * are loaded by the rider's id into two state holders. The list then shows a heading, four summary
 * cards, a second heading and one row per delivery. formatTimeAgo is passed into
 * recentDeliveryItem for the rows' times.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone

/**
 * Earnings for today, this week, this month and in total, and the recent finished deliveries.
 */
@Composable
fun EarningsScreen(selectedNavIndex: Int, onNavigate: (Int) -> Unit, phoneNumber: String) {
    // Holds the default EarningsData() until the lookup finishes, and for good if no rider
    // matches.
    val earnings = remember { mutableStateOf(EarningsData()) }
    val recentDeliveries = remember { mutableStateOf<List<DeliveryRecord>>(emptyList()) }

    // Restarts on a new phone number. An unknown number returns at once and leaves both states as
    // they were.
    LaunchedEffect(phoneNumber) {
        val boy = getDeliveryBoyByPhone(phoneNumber) ?: return@LaunchedEffect
        // Both calls use the rider's id and run one after the other in this coroutine.
        earnings.value = DeliveryBoyRepository.calculateEarnings(boy.id)
        recentDeliveries.value = DeliveryBoyRepository.getCompletedDeliveries(boy.id)
    }

    Scaffold(bottomBar = { BottomNavigationBar(selectedNavIndex, onNavigate) }) { padding ->
        val e = earnings.value
        // Item order is fixed: heading, four summary cards, second heading, then the deliveries.
        LazyColumn(modifier = Modifier.padding(padding)) {
            item {
                Text("Earnings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
            }
            item { EarningsCard("Today", e.todayEarnings, e.todayDeliveries) }
            item { EarningsCard("This Week", e.weekEarnings, e.weekDeliveries) }
            item { EarningsCard("This Month", e.monthEarnings, e.monthDeliveries) }
            item { EarningsCard("Total", e.totalEarnings, e.totalDeliveries) }
            item {
                Text("Recent Transactions", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
            }
            // One item per loaded delivery. recentDeliveryItem builds the row for index i from the
            // list state and formatTimeAgo and is invoked in this item's scope.
            items(recentDeliveries.value.size) { i -> recentDeliveryItem(recentDeliveries, ::formatTimeAgo).invoke(this, i) }
        }
    }
}

@Composable
private fun EarningsCard(title: String, amount: Double, deliveries: Int) {
    // Same outer padding as the history cards, so the cards line up in the list.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text("$deliveries deliveries", style = MaterialTheme.typography.bodySmall)
            }
            // Two decimals, so 0.0 shows as "GHS 0.00".
            Text("GHS %.2f".format(amount), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One Recent Transactions row.
 */
@Composable
fun TransactionItem(title: String, subtitle: String, amount: String, time: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Amounts are drawn in a fixed green.
            Text(amount, color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
            Text(time, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * "just now", "5 min ago", "3 h ago" or "2 d ago".
 */
private fun formatTimeAgo(time: Long): String {
    // Integer division rounds down: 59 seconds gives 0 and "just now", 90 minutes gives "1 h ago",
    // 3000 minutes gives "2 d ago". A time in the future also gives "just now".
    val minutes = (System.currentTimeMillis() - time) / 60_000L
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        // 24 * 60 is 1440 minutes, one day.
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> "${minutes / (24 * 60)} d ago"
    }
}
