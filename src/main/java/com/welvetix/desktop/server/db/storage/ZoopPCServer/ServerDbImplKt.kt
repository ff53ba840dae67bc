/*
 * Extensions on the ServerDb class object that supply the schema and build a ServerDbImpl.
 * ServerDb's companion uses them to reach the internal implementation from another package.
 */
@file:JvmName("ServerDbImplKt")

package com.welvetix.desktop.server.db.storage.ZoopPCServer

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.desktop.server.db.storage.ServerDb
import kotlin.reflect.KClass

public val KClass<ServerDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ServerDbImpl.Schema

public fun KClass<ServerDb>.newInstance(driver: SqlDriver): ServerDb = ServerDbImpl(driver)
