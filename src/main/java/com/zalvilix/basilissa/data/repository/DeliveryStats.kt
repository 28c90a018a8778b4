/*
 * Groups daily, weekly and monthly PeriodStats, each defaulting to a fresh PeriodStats().
 */
package com.zalvilix.basilissa.data.repository

data class DeliveryStats(
    val daily: PeriodStats = PeriodStats(),
    val weekly: PeriodStats = PeriodStats(),
    val monthly: PeriodStats = PeriodStats()
)
