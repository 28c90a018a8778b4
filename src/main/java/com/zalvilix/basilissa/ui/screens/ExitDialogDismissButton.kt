/*
 * Supplies the dismiss button of the exit dialog as a composable function object. It shows a bold
 * black "Stay" text button. A click only sets the shared dialog flag to false through
 * setShowExitDialog, and the activity keeps running.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Exit dialog "Stay" button: only closes the dialog.
 */
internal class ExitDialogDismissButton(
    private val showExitDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { setShowExitDialog(showExitDialog, false) }) {
            Text(
                text = "Stay",
                color = Color.Black,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
