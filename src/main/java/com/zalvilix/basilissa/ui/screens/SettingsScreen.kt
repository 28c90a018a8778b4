/*
 * Keeps six on/off settings in one private SharedPreferences file and shows them as switch rows.
 * saveSettings and readSetting are the access path, and the same keys are also read elsewhere,
 * such as by NotificationHelper. SettingsScreen loads each switch once into its own state holder
 * and hands the holders to row objects. The push and location rows share permissionType and
 * showPermissionDialog; the dialog launches the system permission request, and its result callback
 * writes the granted setting back.
 */
package com.zalvilix.basilissa.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * File name shared by both helpers; renaming it leaves every saved value behind.
 */
private const val SETTINGS_PREFS = "dispatch_settings"

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * readSetting right after sees the new value.
 */
fun saveSettings(context: Context, key: String, value: Boolean) {
    context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}

/**
 * Returns defaultValue when the key was never saved, e.g. "auto_accept" reads false on a fresh
 * install.
 */
fun readSetting(context: Context, key: String, defaultValue: Boolean): Boolean =
    context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue)

/**
 * The six switches, read back from the saved settings when the screen opens. The push and location
 * rows ask for their permission through the shared dialog; a grant turns the row on and saves it.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember runs the read only when the screen enters composition. A value saved elsewhere
    // while the screen is shown is not picked up until it is opened again.
    val pushState = remember { mutableStateOf(readSetting(context, "push_notifications", true)) }
    val soundState = remember { mutableStateOf(readSetting(context, "sound", true)) }
    val vibrationState = remember { mutableStateOf(readSetting(context, "vibration", true)) }
    val locationState = remember { mutableStateOf(readSetting(context, "location", true)) }
    val autoAcceptState = remember { mutableStateOf(readSetting(context, "auto_accept", false)) }
    val darkModeState = remember { mutableStateOf(readSetting(context, "dark_mode", false)) }
    // Set by the push or location row before it opens the dialog. Any value other than "location"
    // is treated as the notification permission, both here and in the launcher callback.
    val permissionType = remember { mutableStateOf("") }
    val showPermissionDialog = remember { mutableStateOf(false) }

    // A denial leaves both the switch and the saved value unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val isLocation = permissionType.value == "location"
            (if (isLocation) locationState else pushState).value = true
            // The key follows the same choice as the state, so the saved value matches the switch
            // that was turned on.
            saveSettings(context, if (isLocation) "location" else "push_notifications", true)
        }
    }

    Scaffold(
        topBar = { BackTopBar("Settings", onBack) }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            item { with(PushNotificationsItem(context, pushState, permissionType, showPermissionDialog)) { Content() } }
            item { with(SoundItem(context, soundState)) { Content() } }
            item { with(VibrationItem(context, vibrationState)) { Content() } }
            item { with(LocationItem(context, locationState, permissionType, showPermissionDialog)) { Content() } }
            item { with(AutoAcceptItem(context, autoAcceptState)) { Content() } }
            item { with(DarkModeItem(context, darkModeState)) { Content() } }
        }
    }

    if (showPermissionDialog.value) {
        // Worked out at composition, so the dialog text and the permission launched by Allow refer
        // to the same row.
        val isLocation = permissionType.value == "location"
        AlertDialog(
            onDismissRequest = { showPermissionDialog.value = false },
            title = { Text("Permission Required") },
            text = {
                Text(
                    if (isLocation) "Location permission is needed to track your deliveries."
                    else "Notification permission is needed to receive delivery assignments and updates."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog.value = false
                    permissionLauncher.launch(
                        if (isLocation) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.POST_NOTIFICATIONS
                    )
                }) { Text("Allow") }
            },
            dismissButton = { TextButton(onClick = { showPermissionDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/**
 * A settings row with a switch; the whole row follows enabled.
 */
@Composable
fun SettingsToggleItem(
    iconResId: Int,
    title: String,
    subtitle: String,
    isChecked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    // toggleable makes the row a single click target with on/off semantics. With enabled false,
    // clicks are ignored.
    Row(
        modifier = Modifier.fillMaxWidth()
            .toggleable(value = isChecked, enabled = enabled, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(iconResId), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the texts the width left after the icon and the switch.
        Column(modifier = Modifier.weight(1f)) {
            // Only the title greys out when disabled; the subtitle is grey in both states.
            Text(title, fontWeight = FontWeight.Medium, color = if (enabled) Color.Unspecified else Color.Gray)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        }
        // The whole row toggles.
        Switch(checked = isChecked, onCheckedChange = null, enabled = enabled)
    }
}
