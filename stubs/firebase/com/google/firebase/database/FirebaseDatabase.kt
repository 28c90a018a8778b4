/*
 * Stand-in for Firebase Realtime Database (not served by the registry): an in-memory tree of plain
 * values (Map, Long, Double, String, Boolean) behind one lock. Writes complete at once, and value
 * listeners are called synchronously on the writing or registering thread. Only what the app
 * calls, plus loadJson, which replaces the whole tree (the file named by the system property
 * "basilissa.db.json" is loaded on the first getInstance()).
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.TreeMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    private val lock = Any()
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var lastPushTime = 0L
    private var pushSeq = 0L

    private class Registration(val query: Query, val listener: ValueEventListener, var last: Any?)

    fun getReference(path: String) = DatabaseReference(this, segments(path))

    /** Stand-in only: replaces the whole tree with the JSON object [json] and fires listeners. */
    fun loadJson(json: String) = synchronized(lock) {
        root = plain(fromJson(JSONObject(json)))
        notifyListeners()
    }

    internal fun write(edits: Map<List<String>, Any?>): Task<Void> = synchronized(lock) {
        val values = try {
            edits.mapValues { plain(it.value) }
        } catch (e: IllegalArgumentException) {
            return Tasks.forException(e)
        }
        values.forEach { (path, v) -> root = put(root, path, 0, v) }
        notifyListeners()
        Tasks.forResult(null)
    }

    internal fun snapshot(q: Query): DataSnapshot = synchronized(lock) {
        var node = root
        for (s in q.path) node = (node as? Map<*, *>)?.get(s)
        val ref = DatabaseReference(this, q.path)
        if (q.orderBy == null && !q.filtered) return DataSnapshot(ref, copy(node))
        @Suppress("UNCHECKED_CAST")
        val children = (node as? Map<String, Any?>).orEmpty().entries
            .filter { !q.filtered || compareData(at(it.value, q.orderBy), q.equalValue) == 0 }
            .sortedWith { a, b ->
                compareData(at(a.value, q.orderBy), at(b.value, q.orderBy)).takeIf { it != 0 }
                    ?: KeyOrder.compare(a.key, b.key)
            }
        DataSnapshot(ref, children.associate { it.key to copy(it.value) }.ifEmpty { null })
    }

    internal fun addListener(q: Query, listener: ValueEventListener, keep: Boolean) = synchronized(lock) {
        val snap = snapshot(q)
        if (keep) registrations += Registration(q, listener, snap.value)
        listener.onDataChange(snap)
    }

    internal fun removeListener(q: Query, listener: ValueEventListener) = synchronized(lock) {
        registrations.removeAll { it.listener === listener && it.query.path == q.path }
    }

    internal fun pushKey(): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        if (now == lastPushTime) pushSeq++ else { lastPushTime = now; pushSeq = Random.nextLong(1L shl 40) }
        encode(now, 8) + encode(pushSeq, 12)
    }

    /** Calls each listener whose result differs from what it last received; runs under the lock. */
    private fun notifyListeners() {
        for (r in registrations.toList()) {
            if (r !in registrations) continue
            val snap = snapshot(r.query)
            if (snap.value == r.last) continue
            r.last = snap.value
            r.listener.onDataChange(snap)
        }
    }

    private fun put(node: Any?, path: List<String>, i: Int, v: Any?): Any? {
        if (i == path.size) return v
        @Suppress("UNCHECKED_CAST")
        val map = node as? TreeMap<String, Any?> ?: TreeMap(KeyOrder)
        val child = put(map[path[i]], path, i + 1, v)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return map.ifEmpty { null }
    }

    companion object {
        private val shared by lazy {
            FirebaseDatabase().apply { System.getProperty("basilissa.db.json")?.let { loadJson(File(it).readText()) } }
        }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

        private fun encode(n: Long, width: Int) = String(CharArray(width) {
            val shift = 6 * (width - 1 - it)
            PUSH_CHARS[if (shift < 64) ((n ushr shift) and 63).toInt() else 0]
        })

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** Keys that read as integers come first, in numeric order, then the rest as text. */
        internal val KeyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null && x != y -> x.compareTo(y)
                x != null && y == null -> -1
                x == null && y != null -> 1
                else -> a.compareTo(b)
            }
        }

        /** Database order: null, false, true, numbers, strings, nodes. */
        private fun compareData(a: Any?, b: Any?): Int {
            fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
            return rank(a).compareTo(rank(b)).takeIf { it != 0 } ?: when (a) {
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }

        private fun at(node: Any?, path: String?): Any? {
            var v = node
            if (path != null) for (s in segments(path)) v = (v as? Map<*, *>)?.get(s)
            return v
        }

        /** A read-only copy for snapshots, in key order. */
        private fun copy(v: Any?): Any? = if (v is Map<*, *>) v.entries.associate { it.key as String to copy(it.value) } else v

        /** Turns a written value into stored form; null or an empty node means no node. */
        private fun plain(v: Any?): Any? = when (v) {
            null, is String, is Boolean, is Long -> v
            is Int, is Short, is Byte -> (v as Number).toLong()
            is Float, is Double -> (v as Number).toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
            is Map<*, *> -> if (v == ServerValue.TIMESTAMP) System.currentTimeMillis() else {
                val map = TreeMap<String, Any?>(KeyOrder)
                v.forEach { (k, x) -> plain(x)?.let { map[k.toString()] = it } }
                map.ifEmpty { null }
            }
            is List<*> -> plain(v.withIndex().associate { it.index.toString() to it.value })
            else -> throw IllegalArgumentException("Cannot store a value of type ${v.javaClass.name}")
        }

        private fun fromJson(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
            is JSONArray -> List(v.length()) { fromJson(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
