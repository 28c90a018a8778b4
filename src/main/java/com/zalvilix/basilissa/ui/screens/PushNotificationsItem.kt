/*
 * Draws the push-notifications row and makes turning it on depend on the POST_NOTIFICATIONS
 * permission, where that runtime permission exists. A toggle either stores the value and saves it
 * under "push_notifications", or, when the permission is missing, leaves the state unchanged and
 * requests a dialog through permissionType and showPermissionDialog.
 */
package com.zalvilix.basilissa.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.zalvilix.basilissa.R

class PushNotificationsItem(
    private val context: Context,
    private val pushNotificationsEnabled: MutableState<Boolean>,
    private val permissionType: MutableState<String>,
    private val showPermissionDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsToggleItem(
            iconResId = R.drawable.ic_notification,
            title = "Push Notifications",
            subtitle = "Receive delivery assignments and updates",
            isChecked = pushNotificationsEnabled.value,
            onCheckedChange = { isEnabled ->
                // Check notification permission if enabling and we're on Android 13+
                if (isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionType.value = "notification"
                    showPermissionDialog.value = true
                } else {
                    pushNotificationsEnabled.value = isEnabled
                    saveSettings(context, "push_notifications", isEnabled)
                }
            }
        )
    }
}
