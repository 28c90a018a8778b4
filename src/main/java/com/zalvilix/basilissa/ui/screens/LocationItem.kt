/*
 * Draws the location-services row and makes turning it on depend on the fine-location permission.
 * Turning it off, or on with the permission already granted, updates locationEnabled and saves it
 * under the "location" key. Turning it on without the permission leaves locationEnabled unchanged
 * and raises a dialog through two other states instead.
 */
package com.zalvilix.basilissa.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.zalvilix.basilissa.R

class LocationItem(
    private val context: Context,
    private val locationEnabled: MutableState<Boolean>,
    private val permissionType: MutableState<String>,
    private val showPermissionDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsToggleItem(
            iconResId = R.drawable.ic_home,
            title = "Location Services",
            subtitle = "Allow location access for delivery tracking",
            isChecked = locationEnabled.value,
            onCheckedChange = { isEnabled ->
                // Check location permission if enabling
                if (isEnabled &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
                    // permissionType tells whatever shows the dialog which permission to ask for.
                    // PushNotificationsItem writes "notification" to a state that plays the same
                    // role.
                    permissionType.value = "location"
                    showPermissionDialog.value = true
                } else {
                    locationEnabled.value = isEnabled
                    saveSettings(context, "location", isEnabled)
                }
            }
        )
    }
}
