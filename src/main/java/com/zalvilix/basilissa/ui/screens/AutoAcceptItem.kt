/*
 * Draws the auto-accept row of a settings list from a caller-owned MutableState<Boolean>, and
 * writes each toggle back to that state and then to saveSettings under the "auto_accept" key.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvilix.basilissa.R

class AutoAcceptItem(
    private val context: Context,
    private val autoAcceptOrders: MutableState<Boolean>
) {
    /**
     * As an extension on LazyItemScope, Content can be called only inside a lazy list item block,
     * with an AutoAcceptItem in scope as the dispatch receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsToggleItem(
            iconResId = R.drawable.ic_history,
            title = "Auto-Accept Orders",
            subtitle = "Automatically accept new delivery assignments",
            isChecked = autoAcceptOrders.value,
            onCheckedChange = { isEnabled ->
                autoAcceptOrders.value = isEnabled
                saveSettings(context, "auto_accept", isEnabled)
            }
        )
    }
}
