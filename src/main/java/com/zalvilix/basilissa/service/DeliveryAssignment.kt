/*
 * Holds one delivery assignment built from a push message; amounts stay as text, and assignedAt is
 * epoch milliseconds.
 */
package com.zalvilix.basilissa.service

data class DeliveryAssignment(
    val orderId: String,
    val deliveryId: String = "",
    val customerName: String,
    val customerPhone: String,
    val pickupLocation: String,
    val deliveryAddress: String,
    val orderTotal: String,
    val deliveryFee: String,
    val status: String,
    val assignedAt: Long
)
