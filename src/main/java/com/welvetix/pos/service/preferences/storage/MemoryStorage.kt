/*
 * Keeps preferences in a mutable map keyed by string. Every save call puts its value under the key
 * as is, replacing any earlier value of any type. The typed load calls read back with a safe cast,
 * so a type mismatch returns null instead of throwing. A caller-supplied map is written to
 * directly, and the default LinkedHashMap keeps keys in insertion order.
 */
package com.welvetix.pos.service.preferences.storage

import com.welvetix.pos.service.preferences.PreferencesStorage
import kotlin.reflect.KClass

class MemoryStorage(private val storage: MutableMap<String, Any> = LinkedHashMap()) : PreferencesStorage {
    override fun loadString(key: String): String? = storage[key] as? String
    override fun loadInt(key: String): Int? = storage[key] as? Int
    /**
     * A boxed Int is not a Long, so after saveInt("n", 5) this returns null while has("n") is
     * still true.
     */
    override fun loadLong(key: String): Long? = storage[key] as? Long
    override fun loadFloat(key: String): Float? = storage[key] as? Float
    override fun loadBoolean(key: String): Boolean? = storage[key] as? Boolean
    /**
     * The klass argument is ignored, so the stored value comes back whatever its runtime type.
     */
    override fun loadAny(key: String, klass: KClass<*>): Any? = storage[key]

    override fun remove(key: String) {
        storage.remove(key)
    }

    override fun has(key: String): Boolean = storage.containsKey(key)

    override fun saveString(key: String, value: String) {
        storage[key] = value
    }

    override fun saveInt(key: String, value: Int) {
        storage[key] = value
    }

    override fun saveLong(key: String, value: Long) {
        storage[key] = value
    }

    override fun saveFloat(key: String, value: Float) {
        storage[key] = value
    }

    override fun saveBoolean(key: String, value: Boolean) {
        storage[key] = value
    }

    override fun saveAny(key: String, value: Any) {
        storage[key] = value
    }
}
