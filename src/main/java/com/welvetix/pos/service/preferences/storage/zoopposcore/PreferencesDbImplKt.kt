/*
 * Connects the PreferencesDb companion to the internal implementation: extension functions on its
 * KClass return the Schema object and new PreferencesDbImpl instances.
 */
@file:JvmName("PreferencesDbImplKt")

package com.welvetix.pos.service.preferences.storage.zoopposcore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.pos.service.preferences.storage.PreferencesDb
import kotlin.reflect.KClass

internal fun KClass<PreferencesDb>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = PreferencesDbImpl.Schema

/**
 * Each call builds a separate instance on the given driver.
 */
internal fun KClass<PreferencesDb>.newInstance(driver: SqlDriver): PreferencesDb =
    PreferencesDbImpl(driver)
