/*
 * Runs the rider's home screen: it resolves the rider by phone, keeps the ongoing and completed
 * lists and today's earnings current, and queues incoming assignments for a popup. The rider id
 * starts empty and is filled by loadDeliveryData. Each change of the id starts the live
 * observation of deliveries and a second refresh, and each change to the ongoing list calls
 * updateLocationService again. Assignments arrive only through
 * DispatchMessagingService.onDeliveryAssigned, which is set while this screen is composed and
 * cleared on dispose. Each one is accepted at once when auto_accept is on, otherwise added to the
 * queue the popup reads.
 */
package com.zalvilix.basilissa.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.data.repository.EarningsData
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.service.DeliveryAssignment
import com.zalvilix.basilissa.service.DispatchMessagingService
import com.zalvilix.basilissa.service.LocationService
import com.zalvilix.basilissa.ui.components.DeliveryAssignmentPopup
import kotlinx.coroutines.launch

/**
 * The rider's home: today's figures, the ongoing deliveries (live), the notification bell, and the
 * popup for assignments that arrive while it is shown.
 */
@Composable
fun HomeScreen(
    selectedIndex: Int,
    onNavItemSelected: (Int) -> Unit,
    phoneNumber: String,
    onNavigateToDelivery: (String) -> Unit,
    onNavigateToNotifications: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val isInitialLoading = remember { mutableStateOf(true) }
    val deliveryBoyData = remember { mutableStateOf<DeliveryBoyData?>(null) }
    // Empty until loadDeliveryData fills it; the observing effect below skips the empty value.
    val deliveryBoyId = remember { mutableStateOf("") }
    val allDeliveries = remember { mutableStateOf<List<DeliveryRecord>>(emptyList()) }
    val ongoingDeliveries = remember { mutableStateOf<List<DeliveryRecord>>(emptyList()) }
    val completedDeliveries = remember { mutableStateOf<List<DeliveryRecord>>(emptyList()) }
    val earningsData = remember { mutableStateOf(EarningsData()) }
    val unreadNotificationCount = remember { mutableIntStateOf(0) }
    val showExitDialog = remember { mutableStateOf(false) }
    // Queue behind DeliveryAssignmentPopup: the popup shows while this list is non-empty, and
    // accepting, viewing or dismissing removes entries.
    val assignments = remember { mutableStateOf<List<DeliveryAssignment>>(emptyList()) }

    // Once permission is granted, tracking starts for the first ongoing delivery.
    val locationPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val first = ongoingDeliveries.value.firstOrNull()
        // One granted permission out of those requested is enough. The delivery is read from the
        // ongoing list when the callback runs, not when the request was made.
        if (result.values.any { it } && first != null) LocationService.start(context, deliveryBoyId.value, first.id)
    }

    // Accepting sets the delivery to "assigned", which keeps it in the ongoing list.
    val accept: (DeliveryAssignment) -> Unit = { assignment ->
        assignments.value -= assignment
        scope.launch {
            // The entry has already left the queue, so the popup updates before the id is
            // resolved. If neither the payload nor the order lookup yields an id, the status stays
            // unchanged.
            val id = deliveryIdOf(assignment)
            if (id.isNotEmpty()) DeliveryBoyRepository.updateDeliveryStatus(id, "assigned", assignment.orderId)
        }
    }
    // Same queue removal as accept, but without a status change. Navigation happens only once a
    // non-empty id is found, so an assignment with no matching delivery just disappears from the
    // popup.
    val viewDetails: (DeliveryAssignment) -> Unit = { assignment ->
        assignments.value -= assignment
        scope.launch { deliveryIdOf(assignment).takeIf { it.isNotEmpty() }?.let(onNavigateToDelivery) }
    }

    LaunchedEffect(phoneNumber) {
        loadDeliveryData(
            phoneNumber, context, isInitialLoading, deliveryBoyData, deliveryBoyId,
            ongoingDeliveries, completedDeliveries, earningsData, unreadNotificationCount
        )
    }
    // Collects until the id changes or the screen leaves composition, which cancels the effect.
    // Each emission replaces the full list and re-derives the ongoing list, the completed list and
    // earnings from it.
    LaunchedEffect(deliveryBoyId.value) {
        if (deliveryBoyId.value.isEmpty()) return@LaunchedEffect
        DeliveryBoyRepository.observeDeliveries(deliveryBoyId.value).collect { list ->
            allDeliveries.value = list
            refreshDeliveries(allDeliveries, ongoingDeliveries, completedDeliveries, deliveryBoyId, earningsData)
        }
    }
    LaunchedEffect(deliveryBoyId.value) {
        refreshDeliveries(context, deliveryBoyId, ongoingDeliveries, completedDeliveries, earningsData, unreadNotificationCount)
    }
    // Keyed on the list value, so it reruns whenever the ongoing deliveries change by equality,
    // not on every recomposition.
    LaunchedEffect(ongoingDeliveries.value) {
        updateLocationService(context, locationPermLauncher, ongoingDeliveries, deliveryBoyId)
    }
    // FCM calls back off the main thread, so the assignment is handed over through the main looper.
    DisposableEffect(Unit) {
        val handler = Handler(Looper.getMainLooper())
        // Only one listener fits in this slot; this screen replaces whatever was set and resets it
        // to null on dispose.
        DispatchMessagingService.onDeliveryAssigned = { assignment ->
            handler.post {
                // auto_accept is read as false when it was never saved, so assignments queue for
                // the popup unless it was turned on.
                if (readSetting(context, "auto_accept", false)) accept(assignment)
                else assignments.value += assignment
            }
        }
        onDispose { DispatchMessagingService.onDeliveryAssigned = null }
    }

    // Back never leaves directly from here; it only opens the exit dialog.
    BackHandler { showExitDialog.value = true }

    Scaffold(bottomBar = { BottomNavigationBar(selectedIndex, onNavItemSelected) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Welcome back,", style = MaterialTheme.typography.bodyMedium)
                    // Shows the name kept in SessionManager until the repository data has loaded.
                    Text(
                        deliveryBoyData.value?.name ?: SessionManager.getDeliveryBoyName(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                IconButton(onClick = onNavigateToNotifications) {
                    // The badge is drawn only for a positive count; zero shows the bare bell.
                    BadgedBox(badge = {
                        if (unreadNotificationCount.intValue > 0) Badge { Text("${unreadNotificationCount.intValue}") }
                    }) {
                        Icon(painterResource(R.drawable.ic_notification), contentDescription = "Notifications", modifier = Modifier.size(24.dp))
                    }
                }
            }
            Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                // Two decimals: 12.5 earned today shows as "GHS 12.50".
                SummaryCard("Today's Earnings", "GHS %.2f".format(earningsData.value.todayEarnings), Modifier.weight(1f))
                SummaryCard("Today's Deliveries", "${earningsData.value.todayDeliveries}", Modifier.weight(1f))
            }
            Text("Ongoing Deliveries", fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
            val list = ongoingDeliveries.value
            // The spinner shows only while the list is empty and the first load has not finished;
            // after that an empty list shows the text instead.
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (isInitialLoading.value) CircularProgressIndicator() else Text("No ongoing deliveries")
                }
            } else {
                LazyColumn {
                    // OngoingDeliveryItem gets the whole list and the index i. The key mapper is
                    // handed a lambda that reads each record's id.
                    items(
                        count = list.size,
                        key = OngoingItemsKeyMapper({ (it as DeliveryRecord).id }, list),
                        contentType = OngoingItemsTypeMapper(DeliveryItemsNullType, list)
                    ) { i -> OngoingDeliveryItem(list, onNavigateToDelivery).invoke(this, i) }
                }
            }
        }
    }

    // Dismissing clears the whole queue, not only the assignment on display.
    DeliveryAssignmentPopup(
        assignments = assignments.value,
        showPopup = assignments.value.isNotEmpty(),
        onDismiss = { assignments.value = emptyList() },
        onAccept = accept,
        onViewDetails = viewDetails
    )

    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            title = { Text("Exit App") },
            text = { Text("Do you want to exit?") },
            confirmButton = { ExitDialogConfirmButton(view, showExitDialog)() },
            dismissButton = { ExitDialogDismissButton(showExitDialog)() }
        )
    }
}

@Composable
private fun SummaryCard(title: String, value: String, modifier: Modifier) {
    // The padding is added after the caller's modifier, so the caller's weight still splits the
    // row evenly and the 4 dp gap sits inside each share.
    Card(modifier = modifier.padding(4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.bodySmall)
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The payload's delivery id, or the id of the delivery that carries its order id.
 */
private suspend fun deliveryIdOf(assignment: DeliveryAssignment): String =
    assignment.deliveryId.ifEmpty { DeliveryBoyRepository.getDeliveryByOrderId(assignment.orderId)?.id ?: "" }
