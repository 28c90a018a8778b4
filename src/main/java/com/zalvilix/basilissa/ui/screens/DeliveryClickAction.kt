package com.zalvilix.basilissa.ui.screens

import com.zalvilix.basilissa.data.repository.DeliveryRecord

/**
 * Opens the given delivery by passing its id to the click handler.
 */
internal class DeliveryClickAction(
    private val onDeliveryClick: (String) -> Unit,
    private val delivery: DeliveryRecord,
) : () -> Unit {
    /**
     * Passes only the id, so the handler never receives the record itself.
     */
    override fun invoke() {
        onDeliveryClick(delivery.id)
    }
}
