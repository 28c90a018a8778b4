/*
 * Draws the dark-mode row of a settings list from a caller-owned MutableState<Boolean>. A toggle
 * writes that state and saves it under the "dark_mode" key.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.R

class DarkModeItem(
    private val context: Context,
    private val darkModeEnabled: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Unlike the other rows, this one passes enabled = false. The callback below still updates
        // the state and saves the value if SettingsToggleItem ever invokes it.
        SettingsToggleItem(
            iconResId = R.drawable.ic_settings,
            title = "Dark Mode",
            subtitle = "Use dark theme (Coming Soon)",
            isChecked = darkModeEnabled.value,
            enabled = false,
            onCheckedChange = { isEnabled ->
                darkModeEnabled.value = isEnabled
                saveSettings(context, "dark_mode", isEnabled)
            }
        )
    }
}
