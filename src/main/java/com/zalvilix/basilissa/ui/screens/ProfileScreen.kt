/*
 * Shows the rider's profile under a bottom navigation bar. The record is fetched by phone number
 * when the screen opens or the number changes, and again on pull-to-refresh. The record and the
 * sign-out flag live in state holders that are passed whole to the list content. The sign-out
 * dialog below reads that same flag, and onLogout runs only after the rider confirms.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zalvilix.basilissa.data.repository.DeliveryBoyData
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone
import kotlinx.coroutines.launch

/**
 * Profile tab: the rider's data in a pull-to-refresh list; sign-out asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onLogout: () -> Unit,
    phoneNumber: String,
    onPersonalInfo: () -> Unit,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    onEmergency: () -> Unit
) {
    // Null until the first fetch returns. It is passed as a holder, so the content sees each later
    // fetch without new parameters.
    val deliveryBoyData = remember { mutableStateOf<DeliveryBoyData?>(null) }
    val showSignOutDialog = remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on phoneNumber, so a new number cancels any running load and fetches again.
    LaunchedEffect(phoneNumber) { deliveryBoyData.value = getDeliveryBoyByPhone(phoneNumber) }

    Scaffold(bottomBar = { BottomNavigationBar(selectedTab, onTabSelected) }) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    // The flag is set inside the coroutine and cleared only after the fetch
                    // returns, so the indicator lasts for the whole call.
                    isRefreshing = true
                    deliveryBoyData.value = getDeliveryBoyByPhone(phoneNumber)
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // The content gets the same holders this screen and its dialog use.
            with(
                ProfileScreenPullToRefreshContent(
                    onPersonalInfo, onNotifications, onSettings, onEmergency, deliveryBoyData, showSignOutDialog
                )
            ) { invoke() }
        }
    }

    // Confirm clears the flag before calling onLogout. Dismiss and Cancel only clear it.
    if (showSignOutDialog.value) {
        AlertDialog(
            onDismissRequest = { showSignOutDialog.value = false },
            title = { Text("Sign Out") },
            text = { Text("Are you sure you want to sign out?") },
            confirmButton = {
                TextButton(onClick = {
                    showSignOutDialog.value = false
                    onLogout()
                }) { Text("Sign Out") }
            },
            dismissButton = { TextButton(onClick = { showSignOutDialog.value = false }) { Text("Cancel") } }
        )
    }
}
