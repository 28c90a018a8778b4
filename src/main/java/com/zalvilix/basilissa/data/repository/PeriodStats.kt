package com.zalvilix.basilissa.data.repository

/**
 * Statistics for a specific time period
 */
data class PeriodStats(
    val deliveries: Int = 0,
    val earnings: Double = 0.0
)
