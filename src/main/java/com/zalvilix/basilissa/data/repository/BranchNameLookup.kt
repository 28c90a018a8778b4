/*
 * Returns the branch name, or an empty string for an empty id, for a read that takes longer than
 * 10 seconds, or for any thrown exception.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import kotlinx.coroutines.withTimeout

internal suspend fun getBranchName(branchId: String): String {
    if (branchId.isEmpty()) return ""
    return try {
        withTimeout(10_000L) { fetchBranchName(branchId) }
    } catch (e: Exception) {
        Log.e("DeliveryBoyRepository", "Exception fetching branch name", e)
        ""
    }
}
