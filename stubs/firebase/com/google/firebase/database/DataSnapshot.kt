/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (not served by the registry): an
 * immutable copy of one node of the in-memory tree, with Firebase-like typed reads.
 */
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {
    val key: String? get() = ref.key

    /** Children in key order (query results: by the ordered child's value, then key). */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) }.orEmpty()

    val childrenCount: Long get() = ((value as? Map<*, *>)?.size ?: 0).toLong()

    fun exists() = value != null

    fun child(path: String): DataSnapshot {
        var v = value
        for (s in FirebaseDatabase.segments(path)) v = (v as? Map<*, *>)?.get(s)
        return DataSnapshot(ref.child(path), v)
    }

    /** Numbers convert between numeric types; any other mismatch throws, as Firebase does. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: Class<T>): T? {
        val v = value ?: return null
        val n = v as? Number
        val result: Any? = when (type as Class<*>) {
            String::class.java -> v as? String
            Long::class.java, Long::class.javaObjectType -> n?.toLong()
            Int::class.java, Int::class.javaObjectType -> n?.toInt()
            Double::class.java, Double::class.javaObjectType -> n?.toDouble()
            Float::class.java, Float::class.javaObjectType -> n?.toFloat()
            Boolean::class.java, Boolean::class.javaObjectType -> v as? Boolean
            else -> v.takeIf { type.isInstance(it) }
        }
        return (result ?: throw IllegalArgumentException(
            "Failed to convert value of type ${v.javaClass.name} to ${type.simpleName}"
        )) as T
    }
}
