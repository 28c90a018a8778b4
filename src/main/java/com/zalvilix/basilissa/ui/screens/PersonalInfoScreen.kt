/*
 * Shows the rider's profile as a list of cards. A LaunchedEffect looks the rider up by phone and,
 * when one is found, resolves the branch name; the LazyColumn reads both states. Until the lookup
 * returns, or if it finds no rider, each plain card shows an empty value. The last three rows are
 * item classes given the state holder itself rather than its value. InfoCard and StatsCard are
 * shared layouts: one for a single labelled value, one for delivery and earnings totals.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone

/**
 * The rider's details, looked up by phone; the branch name comes from branches, then clusters.
 */
@Composable
fun PersonalInfoScreen(phoneNumber: String, onBack: () -> Unit) {
    val deliveryBoyData = remember { mutableStateOf<DeliveryBoyData?>(null) }
    var branchName by remember { mutableStateOf("") }

    LaunchedEffect(phoneNumber) {
        val data = getDeliveryBoyByPhone(phoneNumber)
        deliveryBoyData.value = data
        // The repository lookup by branchId wins; the name stored on the rider record is used only
        // when that lookup returns null.
        if (data != null) branchName = DeliveryBoyRepository.getBranchName(data.branchId) ?: data.branchName
    }

    Scaffold(
        topBar = { BackTopBar("Personal Information", onBack) }
    ) { padding ->
        val data = deliveryBoyData.value
        LazyColumn(modifier = Modifier.padding(padding)) {
            item { InfoCard(R.drawable.ic_settings, "Name", data?.name ?: "") }
            item { InfoCard(R.drawable.ic_notification, "Phone", data?.phone ?: "") }
            // Missing parts collapse: type "Motorbike" with a null number gives "Motorbike" after
            // trim, and both null give "".
            item { InfoCard(R.drawable.ic_home, "Vehicle", "${data?.vehicleType ?: ""} ${data?.vehicleNumber ?: ""}".trim()) }
            item { InfoCard(R.drawable.ic_home, "Branch", branchName) }
            item { with(AccountStatusItem(deliveryBoyData)) { invoke() } }
            item { with(CommissionRateItem(deliveryBoyData)) { invoke() } }
            item { with(StatsItem(deliveryBoyData)) { invoke() } }
        }
    }
}

@Composable
fun InfoCard(iconRes: Int, title: String, value: String, valueColor: Color = Color.Unspecified) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                // With the default Color.Unspecified, Text falls back to the style's or
                // surrounding content colour, so only callers that pass valueColor change it.
                Text(value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = valueColor)
            }
        }
    }
}

@Composable
fun StatsCard(
    totalDeliveries: Int,
    totalEarnings: Double,
    dailyDeliveries: Int,
    dailyEarnings: Double,
    weeklyDeliveries: Int,
    weeklyEarnings: Double,
    monthlyDeliveries: Int,
    monthlyEarnings: Double
) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Statistics", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The rows always appear in this order, total first, then day, week and month,
            // whatever the values.
            StatsRow("Total", totalDeliveries, totalEarnings)
            StatsRow("Today", dailyDeliveries, dailyEarnings)
            StatsRow("This Week", weeklyDeliveries, weeklyEarnings)
            StatsRow("This Month", monthlyDeliveries, monthlyEarnings)
        }
    }
}

@Composable
private fun StatsRow(label: String, deliveries: Int, earnings: Double) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Text("$deliveries deliveries", modifier = Modifier.weight(1f))
        // Earnings get two decimals, so 0.0 shows as "GHS 0.00". The amount takes only its own
        // width, while label and count split the rest evenly.
        Text("GHS %.2f".format(earnings))
    }
}
