/*
 * Defines the storage backend that InternalPreferencesService forwards to, mirroring
 * PreferencesService member for member without extending Service.
 */
package com.welvetix.pos.service.preferences

import kotlin.reflect.KClass

interface PreferencesStorage {

	fun has(key: String): Boolean

	fun saveString(key: String, value: String)

	fun saveInt(key: String, value: Int)

	fun saveLong(key: String, value: Long)

	fun saveFloat(key: String, value: Float)

	fun saveBoolean(key: String, value: Boolean)

	/**
	 * saveAny accepts any non-null value, and loadAny receives the KClass of the expected type.
	 */
	fun saveAny(key: String, value: Any)

	fun loadString(key: String): String?

	fun loadInt(key: String): Int?

	fun loadLong(key: String): Long?

	fun loadFloat(key: String): Float?

	fun loadBoolean(key: String): Boolean?

	fun loadAny(key: String, klass: KClass<*>): Any?

	fun remove(key: String)
}
