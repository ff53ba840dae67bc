/*
 * Declares the database handle, which gives access to two query groups and to transactions. Its
 * companion hands schema lookup and construction to extensions in the ZoopPCServer package, which
 * return ServerDbImpl. Callers can then write ServerDb(driver) and ServerDb.Schema without naming
 * the implementation.
 */
package com.welvetix.desktop.server.db.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.desktop.server.db.storage.ZoopPCServer.newInstance
import com.welvetix.desktop.server.db.storage.ZoopPCServer.schema

public interface ServerDb : Transacter {
  public val configurationQueries: ConfigurationQueries

  public val latestCredentialQueries: LatestCredentialQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ServerDb::class.schema

    public operator fun invoke(driver: SqlDriver): ServerDb =
        ServerDb::class.newInstance(driver)
  }
}
