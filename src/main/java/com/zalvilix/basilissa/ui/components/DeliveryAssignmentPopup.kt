/*
 * Shows incoming assignments in a dialog with a title row and a horizontal pager. Nothing is
 * composed unless showPopup is true and the list has entries. The close icon and a dismiss request
 * from the dialog both call onDismiss. Each pager page gets its index, the whole list and the
 * accept and details callbacks.
 */
package com.zalvilix.basilissa.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zalvilix.basilissa.service.DeliveryAssignment

/**
 * New assignments in a dialog, one page each; the close button only dismisses.
 */
@Composable
fun DeliveryAssignmentPopup(
    assignments: List<DeliveryAssignment>,
    showPopup: Boolean,
    onDismiss: () -> Unit,
    onAccept: (DeliveryAssignment) -> Unit,
    onViewDetails: (DeliveryAssignment) -> Unit
) {
    // Returning before Dialog means a hidden or empty popup puts nothing on screen and never
    // builds a pager with zero pages.
    if (!showPopup || assignments.isEmpty()) return
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count appears only for several entries: 3 assignments give "New
                    // Deliveries (3)" and 1 gives "New Delivery".
                    Text(
                        if (assignments.size > 1) "New Deliveries (${assignments.size})" else "New Delivery",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Does the same as a dismiss request from the dialog: both just call
                    // onDismiss.
                    IconButton(onClick = onDismiss, content = ComposableSingletons.DeliveryAssignmentPopupKt.closeIcon)
                }
                // The page count is a lambda that the pager reads again, so it follows the current
                // size of assignments.
                val pagerState = rememberPagerState { assignments.size }
                // Each page receives its own index plus the full list and both callbacks.
                HorizontalPager(state = pagerState) { page ->
                    DeliveryAssignmentPage(page, assignments, onAccept, onViewDetails)
                }
            }
        }
    }
}
