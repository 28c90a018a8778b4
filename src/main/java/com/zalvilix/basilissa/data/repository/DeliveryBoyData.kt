/*
 * Holds one delivery person's profile, branch link, commission, running totals and vehicle details
 * in read-only properties.
 */
package com.zalvilix.basilissa.data.repository

/**
 * Every property has a default, so an instance can be built with no arguments: status starts as
 * "active", commissionRate as 10.0, and the totals at zero.
 */
data class DeliveryBoyData(
    val id: String = "",
    val name: String = "",
    val accountId: String = "",
    val phone: String = "",
    val branchId: String = "",
    val branchName: String = "",
    val status: String = "active",
    val commissionRate: Double = 10.0,
    val totalDeliveries: Int = 0,
    val totalEarnings: Double = 0.0,
    val stats: DeliveryStats = DeliveryStats(),
    val vehicleType: String = "",
    val vehicleNumber: String = "",
    val profileImage: String = ""
)
