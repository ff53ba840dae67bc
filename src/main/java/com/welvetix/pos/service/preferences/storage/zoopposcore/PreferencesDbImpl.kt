/*
 * SQLDelight database implementation for preferences. It builds SettingQueries on the driver that
 * TransacterImpl uses for transactions. Its Schema object reports version 1 and creates the single
 * Setting table.
 */
package com.welvetix.pos.service.preferences.storage.zoopposcore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.pos.service.preferences.storage.PreferencesDb
import com.welvetix.pos.service.preferences.storage.SettingQueries

internal class PreferencesDbImpl(
  driver: SqlDriver
) : TransacterImpl(driver), PreferencesDb {
  /**
   * Sharing this driver with TransacterImpl lets transaction blocks on this database cover these
   * queries.
   */
  override val settingQueries: SettingQueries = SettingQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The key is the primary key and must be non-empty, so inserting key "" fails the CHECK. The
      // null identifier skips statement caching, and 0 means no bound parameters.
      driver.execute(null, """
          |CREATE TABLE Setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |    CONSTRAINT keyIsNotEmpty CHECK (LENGTH(key) > 0)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns Unit without touching the database, whatever versions or callbacks are passed.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
