/*
 * Stand-in for Firebase Realtime Database's ValueEventListener, DatabaseError, DatabaseException
 * and ServerValue (not served by the registry). The in-memory database never fails, so
 * onCancelled is never called.
 */
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

object ServerValue {
    /** Written as part of a value, it is replaced by System.currentTimeMillis(). */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
