// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

interface PersistentDataAdapterContext

interface PersistentDataType<P : Any, C : Any> {
    fun getPrimitiveType(): Class<P>
    fun getComplexType(): Class<C>
    fun toPrimitive(complex: C, context: PersistentDataAdapterContext): P
    fun fromPrimitive(primitive: P, context: PersistentDataAdapterContext): C
}

/** Holds each value as its type's primitive. */
class PersistentDataContainer : PersistentDataAdapterContext {
    private val values = mutableMapOf<NamespacedKey, Any>()

    fun <P : Any, C : Any> get(key: NamespacedKey, type: PersistentDataType<P, C>): C? =
        values[key]?.let { type.fromPrimitive(type.getPrimitiveType().cast(it), this) }

    fun <P : Any, C : Any> set(key: NamespacedKey, type: PersistentDataType<P, C>, value: C) {
        values[key] = type.toPrimitive(value, this)
    }

    fun remove(key: NamespacedKey) {
        values.remove(key)
    }
}
