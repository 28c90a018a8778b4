/*
 * Shows the finished deliveries of the rider found by phone number, newest first. A LaunchedEffect
 * resolves the rider, fetches the completed deliveries once, sorts them and clears the loading
 * flag. The Scaffold then shows a spinner, an empty message or a LazyColumn built from the sorted
 * list.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone

/**
 * The rider's finished deliveries, newest first.
 */
@Composable
fun HistoryScreen(
    selectedIndex: Int,
    onNavItemSelected: (Int) -> Unit,
    onBackClick: () -> Unit,
    phoneNumber: String
) {
    val deliveries = remember { mutableStateOf<List<DeliveryRecord>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }

    // Keyed on phoneNumber, so the lookup runs again only when the number changes. The sort key
    // falls back to assignedAt when completedAt is 0 or less. Example: a record with completedAt
    // 300 sorts below one with completedAt 0 and assignedAt 500, whose key is 500.
    LaunchedEffect(phoneNumber) {
        val boy = getDeliveryBoyByPhone(phoneNumber)
        if (boy != null) {
            deliveries.value = DeliveryBoyRepository.getCompletedDeliveries(boy.id)
                .sortedByDescending { it.completedAt.takeIf { t -> t > 0L } ?: it.assignedAt }
        }
        // Cleared whether or not a rider was found, so an unknown number ends on the empty message
        // rather than a spinner.
        isLoading.value = false
    }

    Scaffold(
        topBar = { BackTopBar("Delivery History", onBackClick) },
        bottomBar = { BottomNavigationBar(selectedIndex, onNavItemSelected) }
    ) { padding ->
        val list = deliveries.value
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (isLoading.value) CircularProgressIndicator() else Text("No completed deliveries yet")
            }
        } else {
            LazyColumn(modifier = Modifier.padding(padding)) {
                items(
                    count = list.size,
                    key = DeliveryItemsKeyMapper({ (it as DeliveryRecord).id }, list),
                    contentType = DeliveryItemsTypeMapper(DeliveryItemsNullType, list)
                ) { i -> DeliveryHistoryItem(list).invoke(this, i) }
            }
        }
    }
}
