/*
 * Holds one delivery's order, customer, address, money and timing fields as immutable values.
 * Every property has a default, so it can be built with no arguments.
 */
package com.zalvilix.basilissa.data.repository

data class DeliveryRecord(
    val id: String = "",
    val orderId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val pickupLocation: String = "",
    val deliveryAddress: String = "",
    val branchId: String = "",
    val orderTotal: Double = 0.0,
    val deliveryFee: Double = 0.0,
    val commission: Double = 0.0,
    val status: String = "",
    val assignedAt: Long = 0L,
    val completedAt: Long = 0L
)
