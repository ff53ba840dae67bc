/*
 * Provides the preferences service by forwarding every call, with arguments and results unchanged,
 * to the injected PreferencesStorage. Persistence, type conversion and the result for a missing
 * key therefore depend entirely on that storage implementation. No state is kept here, so the
 * order of calls matters only as far as the storage defines it.
 */
package com.welvetix.pos.service.preferences

import kotlin.reflect.KClass

class InternalPreferencesService(private val preferencesStorage: PreferencesStorage) :
	PreferencesService {

	override fun has(key: String): Boolean =
		preferencesStorage.has(key)

	/**
	 * klass is passed through so the storage can rebuild a value written with saveAny. No casting
	 * or null handling happens here.
	 */
	override fun loadAny(key: String, klass: KClass<*>): Any? =
		preferencesStorage.loadAny(key, klass)

	override fun loadBoolean(key: String): Boolean? =
		preferencesStorage.loadBoolean(key)

	override fun loadFloat(key: String): Float? =
		preferencesStorage.loadFloat(key)

	override fun loadInt(key: String): Int? =
		preferencesStorage.loadInt(key)

	override fun loadLong(key: String): Long? =
		preferencesStorage.loadLong(key)

	override fun loadString(key: String): String? =
		preferencesStorage.loadString(key)

	override fun remove(key: String) =
		preferencesStorage.remove(key)

	override fun saveAny(key: String, value: Any) =
		preferencesStorage.saveAny(key, value)

	override fun saveBoolean(key: String, value: Boolean) =
		preferencesStorage.saveBoolean(key, value)

	override fun saveFloat(key: String, value: Float) =
		preferencesStorage.saveFloat(key, value)

	override fun saveInt(key: String, value: Int) =
		preferencesStorage.saveInt(key, value)

	override fun saveLong(key: String, value: Long) =
		preferencesStorage.saveLong(key, value)

	override fun saveString(key: String, value: String) =
		preferencesStorage.saveString(key, value)
}
