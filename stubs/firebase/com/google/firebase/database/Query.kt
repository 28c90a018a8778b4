/*
 * Stand-in for Firebase Realtime Database's Query and DatabaseReference (not served by the
 * registry): a path into the in-memory tree of FirebaseDatabase, with orderByChild/equalTo
 * filtering, one-shot and live value listeners, and writes that finish before they return.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    internal val orderBy: String? = null,
    internal val filtered: Boolean = false,
    internal val equalValue: Any? = null
) {
    fun orderByChild(path: String) = Query(db, this.path, path, filtered, equalValue)

    fun equalTo(value: String?) = Query(db, path, orderBy, true, value)

    fun equalTo(value: Double) = Query(db, path, orderBy, true, value)

    fun equalTo(value: Boolean) = Query(db, path, orderBy, true, value)

    fun get(): Task<DataSnapshot> = Tasks.forResult(db.snapshot(this))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.addListener(this, listener, false)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener =
        listener.also { db.addListener(this, it, true) }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(this, listener)
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    /** The last path segment; null at the root. */
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + FirebaseDatabase.segments(pathString))

    /** A child under a new unique key that sorts after every earlier push key. */
    fun push() = child(db.pushKey())

    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    /** Each key may be a path below this one; all values are written at once. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        db.write(update.entries.associate { path + FirebaseDatabase.segments(it.key) to it.value })

    fun removeValue(): Task<Void> = setValue(null)
}
