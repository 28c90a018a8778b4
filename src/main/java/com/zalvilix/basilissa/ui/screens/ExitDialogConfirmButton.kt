/*
 * Supplies the confirm button of an exit dialog as a composable function object. It shows a bold
 * black "Exit" text button. A click first sets the shared dialog flag to false and then finishes
 * the activity behind the view's context.
 */
package com.zalvilix.basilissa.ui.screens

import android.app.Activity
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Exit dialog "Exit" button: closes the dialog and finishes the hosting activity.
 */
internal class ExitDialogConfirmButton(
    private val view: View,
    private val showExitDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { dismissAndFinish(view, showExitDialog) }) {
            Text(
                text = "Exit",
                color = Color.Black,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * The flag is cleared before finishing. If the view's context is not an Activity, the cast
     * yields null and only the dialog closes.
     */
    private fun dismissAndFinish(view: View, state: MutableState<Boolean>) {
        setShowExitDialog(state, false)
        (view.context as? Activity)?.finish()
    }
}

/**
 * Both dialog buttons write the shared state through this helper, and composables that read it
 * recompose after the write.
 */
internal fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) {
    showExitDialog.value = value
}
