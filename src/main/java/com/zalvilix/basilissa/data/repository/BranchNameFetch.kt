/*
 * Suspends until one read of branches/<id> reaches BranchNameListener, which resumes the coroutine
 * with the branch name.
 */
package com.zalvilix.basilissa.data.repository

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun fetchBranchName(branchId: String): String = suspendCancellableCoroutine { cont ->
    val ref = DeliveryBoyRepository.database.getReference("branches/$branchId")
    ref.addListenerForSingleValueEvent(BranchNameListener(branchId, cont))
}
