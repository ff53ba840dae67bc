/*
 * Implements ServerDb and its SQLite schema at version 3. create builds the current tables
 * directly and seeds them with rows. migrate upgrades older files one step at a time, and runs
 * each AfterVersion callback once the schema reaches the version after that callback. Both query
 * classes are built on the same driver, so their reads and writes reach one database.
 */
package com.welvetix.desktop.server.db.storage.ZoopPCServer

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.desktop.server.db.storage.ConfigurationQueries
import com.welvetix.desktop.server.db.storage.LatestCredentialQueries
import com.welvetix.desktop.server.db.storage.ServerDb

internal class ServerDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ServerDb {
  public override val configurationQueries: ConfigurationQueries = ConfigurationQueries(driver)

  public override val latestCredentialQueries: LatestCredentialQueries =
      LatestCredentialQueries(driver)

  /**
   * The upgrade steps in migrateInternal go only as far as the version reported here.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 3

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // IF NOT EXISTS lets create run against a file that already has these tables without
      // failing.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Configuration (
          |    endpointWsHost TEXT DEFAULT NULL,
          |    endpointLambda TEXT DEFAULT NULL,
          |    endpointAsyncConfirm TEXT DEFAULT NULL,
          |    activityLogDispatchUrl TEXT DEFAULT NULL,
          |    CONSTRAINT endpointWsHostNullOrNonEmpty CHECK (endpointWsHost ISNULL OR LENGTH(endpointWsHost) > 0),
          |    CONSTRAINT endpointLambdaNullOrNonEmpty CHECK (endpointLambda ISNULL OR LENGTH(endpointLambda) > 0),
          |    CONSTRAINT endpointAsyncConfirmNullOrNonEmpty CHECK (endpointAsyncConfirm ISNULL OR LENGTH(endpointAsyncConfirm) > 0),
          |    CONSTRAINT activityLogDispatchUrlNullOrNonEmpty CHECK (activityLogDispatchUrl ISNULL OR LENGTH(activityLogDispatchUrl) > 0)
          |)
          """.trimMargin(), 0)
      // The CHECK rejects an empty string and allows NULL, so store("") fails while remove
      // succeeds.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS LatestCredential (
          |    accessKey TEXT,
          |    CONSTRAINT accessKeyNullOrNotEmpty CHECK (accessKey ISNULL OR LENGTH(accessKey) > 0)
          |)
          """.trimMargin(), 0)
      // Like the one below, this insert adds the all-NULL row only when the table is empty.
      driver.execute(null, """
          |INSERT INTO Configuration (endpointWsHost)
          |SELECT NULL
          |WHERE NOT EXISTS (
          |    SELECT *
          |    FROM Configuration
          |)
          """.trimMargin(), 0)
      // Inserts the NULL-key row only when the table is empty, which gives the UPDATE statements
      // in LatestCredentialQueries a row to change.
      driver.execute(null, """
          |INSERT INTO LatestCredential (accessKey)
          |SELECT NULL
          |WHERE NOT EXISTS (
          |    SELECT *
          |    FROM LatestCredential
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // A step that targets version v runs when oldVersion <= v-1 and newVersion > v-1. For example,
    // going from 1 to 3 runs both blocks in order, and going from 2 to 3 runs only the second.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE Configuration (
            |    endpointWsHost TEXT,
            |    endpointLambda TEXT,
            |    endpointAsyncConfirm TEXT,
            |    CONSTRAINT endpointWsHostNullOrNonEmpty CHECK (endpointWsHost ISNULL OR LENGTH(endpointWsHost) > 0),
            |    CONSTRAINT endpointLambdaNullOrNonEmpty CHECK (endpointLambda ISNULL OR LENGTH(endpointLambda) > 0),
            |    CONSTRAINT endpointAsyncConfirmNullOrNonEmpty CHECK (endpointAsyncConfirm ISNULL OR LENGTH(endpointAsyncConfirm) > 0)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |INSERT INTO Configuration (endpointWsHost, endpointLambda, endpointAsyncConfirm)
            |SELECT NULL, NULL, NULL
            |WHERE NOT EXISTS (
            |    SELECT *
            |    FROM Configuration
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // Rebuilds the table with the extra activityLogDispatchUrl column and then swaps it in.
        driver.execute(null, """
            |CREATE TABLE Configuration_new (
            |    endpointWsHost TEXT DEFAULT NULL,
            |    endpointLambda TEXT DEFAULT NULL,
            |    endpointAsyncConfirm TEXT DEFAULT NULL,
            |    activityLogDispatchUrl TEXT DEFAULT NULL,
            |    CONSTRAINT endpointWsHostNullOrNonEmpty CHECK (endpointWsHost ISNULL OR LENGTH(endpointWsHost) > 0),
            |    CONSTRAINT endpointLambdaNullOrNonEmpty CHECK (endpointLambda ISNULL OR LENGTH(endpointLambda) > 0),
            |    CONSTRAINT endpointAsyncConfirmNullOrNonEmpty CHECK (endpointAsyncConfirm ISNULL OR LENGTH(endpointAsyncConfirm) > 0),
            |    CONSTRAINT activityLogDispatchUrlNullOrNonEmpty CHECK (activityLogDispatchUrl ISNULL OR LENGTH(activityLogDispatchUrl) > 0)
            |)
            """.trimMargin(), 0)
        // Only the three old columns are copied, so activityLogDispatchUrl gets NULL from its
        // DEFAULT.
        driver.execute(null, """
            |INSERT INTO Configuration_new (
            |    endpointWsHost,
            |    endpointLambda,
            |    endpointAsyncConfirm
            |) SELECT
            |    endpointWsHost,
            |    endpointLambda,
            |    endpointAsyncConfirm
            |FROM Configuration
            """.trimMargin(), 0)
        // The drop must come before the rename, because the new name would otherwise clash with
        // the existing table.
        driver.execute(null, "DROP TABLE Configuration", 0)
        driver.execute(null, "ALTER TABLE Configuration_new RENAME TO Configuration", 0)
      }
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback whose afterVersion lies in oldVersion..newVersion-1, in
    // ascending order. For example, going from 1 to 3 with a callback at 1 runs
    // migrateInternal(1,2) for the first step, then the callback, then migrateInternal(2,3) for
    // the second step.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion in oldVersion..(newVersion - 1) }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps that come after the last callback, or the whole range when no callback
      // applies.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
