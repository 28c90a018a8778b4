/*
 * Pairs earnings totals with delivery counts for today, week, month and overall, and every field
 * defaults to zero.
 */
package com.zalvilix.basilissa.data.repository

data class EarningsData(
    val todayEarnings: Double = 0.0,
    val weekEarnings: Double = 0.0,
    val monthEarnings: Double = 0.0,
    val totalEarnings: Double = 0.0,
    val todayDeliveries: Int = 0,
    val weekDeliveries: Int = 0,
    val monthDeliveries: Int = 0,
    val totalDeliveries: Int = 0
)
