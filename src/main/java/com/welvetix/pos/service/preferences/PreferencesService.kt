/*
 * Declares the contract for key-value preferences: typed save methods paired with nullable typed
 * loads, saveAny and loadAny for other types through a KClass, plus has and remove.
 */
package com.welvetix.pos.service.preferences

import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

interface PreferencesService : Service {

	fun has(key: String): Boolean

	fun saveString(key: String, value: String)

	fun saveInt(key: String, value: Int)

	fun saveLong(key: String, value: Long)

	fun saveFloat(key: String, value: Float)

	fun saveBoolean(key: String, value: Boolean)

	fun saveAny(key: String, value: Any)

	/**
	 * Loads return nullable values, and what null signals is left to implementations.
	 */
	fun loadString(key: String): String?

	fun loadInt(key: String): Int?

	fun loadLong(key: String): Long?

	fun loadFloat(key: String): Float?

	fun loadBoolean(key: String): Boolean?

	fun loadAny(key: String, klass: KClass<*>): Any?

	fun remove(key: String)
}
