/*
 * Draws the vibration row of a settings list from a caller-owned MutableState<Boolean>. Each
 * toggle updates that state first, then saves it under the "vibration" key.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.R

class VibrationItem(
    private val context: Context,
    private val vibrationEnabled: MutableState<Boolean>
) {
    /**
     * Callable only inside a lazy list item block, since it extends LazyItemScope, with a
     * VibrationItem as the dispatch receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsToggleItem(
            iconResId = R.drawable.ic_notification,
            title = "Vibration",
            subtitle = "Vibrate for new notifications",
            isChecked = vibrationEnabled.value,
            onCheckedChange = { isEnabled ->
                vibrationEnabled.value = isEnabled
                saveSettings(context, "vibration", isEnabled)
            }
        )
    }
}
