/*
 * Keeps one access key in the LatestCredential table through SQLDelight. retrieve reads the key of
 * the row with the highest rowid. store and remove overwrite the column, then notify listeners
 * registered on LatestCredential so that queries from retrieve are told to refresh.
 */
package com.welvetix.desktop.server.db.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class LatestCredentialQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> retrieve(mapper: (accessKey: String?) -> T): Query<T> = Query(-1436263959,
      arrayOf("LatestCredential"), driver, "LatestCredential.sq", "retrieve", """
  |SELECT accessKey
  |FROM LatestCredential
  |ORDER BY rowid DESC
  |LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun retrieve(): Query<LatestCredential> = retrieve { accessKey ->
    LatestCredential(
      accessKey
    )
  }

  public fun store(accessKey: String?) {
    // There is no WHERE clause, so every row changes and no row is added; if the table is empty,
    // the key is not saved.
    driver.execute(-1761016236, """
    |UPDATE LatestCredential
    |SET accessKey = ?
    """.trimMargin(), 1) {
      bindString(0, accessKey)
    }
    notifyQueries(-1761016236) { emit ->
      emit("LatestCredential")
    }
  }

  public fun remove() {
    driver.execute(1200527729, """
    |UPDATE LatestCredential
    |SET accessKey = NULL
    """.trimMargin(), 0)
    notifyQueries(1200527729) { emit ->
      emit("LatestCredential")
    }
  }
}
