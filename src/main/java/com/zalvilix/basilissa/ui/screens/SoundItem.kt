/*
 * Draws the sound row of a settings list from a caller-owned MutableState<Boolean>. Each toggle
 * updates that state and saves it under the "sound" key, with no permission check.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.R

class SoundItem(
    private val context: Context,
    private val soundEnabled: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsToggleItem(
            iconResId = R.drawable.ic_notification,
            title = "Sound",
            subtitle = "Play sound for new notifications",
            isChecked = soundEnabled.value,
            onCheckedChange = { isEnabled ->
                soundEnabled.value = isEnabled
                saveSettings(context, "sound", isEnabled)
            }
        )
    }
}
