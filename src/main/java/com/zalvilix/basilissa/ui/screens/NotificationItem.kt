package com.zalvilix.basilissa.ui.screens

// ─── Unified notification model ──────────────────────────────────────────────

data class NotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val orderId: String,
    val deliveryId: String = "",
    val timestamp: Long,
    val read: Boolean
)
