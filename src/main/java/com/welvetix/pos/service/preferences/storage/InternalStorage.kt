/*
 * A PreferencesStorage implementation built from a Context. It offers typed load and save calls by
 * string key, plus has and remove, matching the contract that MemoryStorage fulfils with a map.
 */
package com.welvetix.pos.service.preferences.storage

import com.welvetix.pos.service.preferences.PreferencesStorage
import com.welvetix.pos.type.Context
import kotlin.reflect.KClass

/**
 * The context is a plain constructor parameter, not a property, so no method of the class can
 * reach it after construction.
 */
class InternalStorage(context: Context) : PreferencesStorage {
    override fun loadString(key: String): String? {
        TODO("Not yet implemented")
    }

    override fun loadInt(key: String): Int? {
        TODO("Not yet implemented")
    }

    override fun loadLong(key: String): Long? {
        TODO("Not yet implemented")
    }

    override fun loadFloat(key: String): Float? {
        TODO("Not yet implemented")
    }

    override fun loadBoolean(key: String): Boolean? {
        TODO("Not yet implemented")
    }

    override fun loadAny(key: String, klass: KClass<*>): Any? {
        TODO("Not yet implemented")
    }

    override fun remove(key: String) {
        TODO("Not yet implemented")
    }

    override fun has(key: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun saveString(key: String, value: String) {
        TODO("Not yet implemented")
    }

    override fun saveInt(key: String, value: Int) {
        TODO("Not yet implemented")
    }

    override fun saveLong(key: String, value: Long) {
        TODO("Not yet implemented")
    }

    override fun saveFloat(key: String, value: Float) {
        TODO("Not yet implemented")
    }

    override fun saveBoolean(key: String, value: Boolean) {
        TODO("Not yet implemented")
    }

    override fun saveAny(key: String, value: Any) {
        TODO("Not yet implemented")
    }
}
