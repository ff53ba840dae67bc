/*
 * Extensions on PaymentsDb::class give callers the schema and a new database on a driver without
 * naming the internal implementation class.
 */
package com.welvetix.pos.service.datastore.storage.zoopposcore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.PaymentsDb

import kotlin.reflect.KClass

public val KClass<PaymentsDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PaymentsDbImpl.Schema

public fun KClass<PaymentsDb>.newInstance(driver: SqlDriver): PaymentsDb = PaymentsDbImpl(driver)
