/*
 * Renders one pager page as a DeliveryAssignmentCard for the assignment at the given index and
 * wires both card callbacks to that assignment.
 */
package com.zalvilix.basilissa.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import com.zalvilix.basilissa.service.DeliveryAssignment

@Composable
fun PagerScope.DeliveryAssignmentPage(
    index: Int,
    assignments: List<DeliveryAssignment>,
    onAccept: (DeliveryAssignment) -> Unit,
    onViewDetails: (DeliveryAssignment) -> Unit
) {
    // index must be within the bounds of assignments; the click lambdas look the item up again
    // when they run.
    DeliveryAssignmentCard(
        assignment = assignments[index],
        onAccept = { onAccept(assignments[index]) },
        onViewDetails = { onViewDetails(assignments[index]) }
    )
}
