/*
 * Completes the coroutine suspended in fetchBranchName. A successful read resumes it with the
 * branch's name child. A failed read is logged and resumes it with an empty string, so the caller
 * gets a value instead of an exception.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BranchNameListener(
    private val branchId: String,
    private val continuation: CancellableContinuation<String>
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing name child also gives an empty string, the same value a failed read produces.
        val name = snapshot.child("name").getValue(String::class.java) ?: ""
        Log.d("DeliveryBoyRepository", "Branch name for $branchId: $name")
        continuation.resume(name)
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("DeliveryBoyRepository", "Error fetching branch name: ${error.message}")
        continuation.resume("")
    }
}
