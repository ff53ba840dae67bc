/*
 * Reads and writes rows of the DWKEntity table (encryption mode and public key, keyed by the terminal
 * serial held in id) through a SQLDelight SqlDriver. Reads return Query objects that run
 * their SQL with the caller's arguments bound as parameters and map each cursor row by column
 * position; each write runs its SQL and then signals the "DWKEntity" key, on which every query
 * here listens. A null serial in hasAny and removeAll matches every row.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DwkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS always yields one row holding 0 or 1, so the assertion cannot fail.
   */
  public fun hasAny(id: String?): Query<Boolean> = HasAnyQuery(id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Columns are read by position in the table's order: id, encryptionMode, publicKey,
   * publicKeyExponent.
   */
  public fun <T : Any> selectSingle(id: String, mapper: (
    id: String,
    encryptionMode: Long,
    publicKey: String,
    publicKeyExponent: String,
  ) -> T): Query<T> = SelectSingleQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectSingle(id: String): Query<DWKEntity> = selectSingle(id) { id_, encryptionMode,
      publicKey, publicKeyExponent ->
    DWKEntity(
      id_,
      encryptionMode,
      publicKey,
      publicKeyExponent
    )
  }

  /**
   * id is the primary key, so a second insert for the same serial replaces the earlier row.
   */
  public fun insertOrReplaceSingle(DWKEntity: DWKEntity) {
    driver.execute(1872650915, """
    |INSERT OR REPLACE INTO DWKEntity (
    |    id,
    |    encryptionMode,
    |    publicKey,
    |    publicKeyExponent
    |)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      bindString(0, DWKEntity.id)
      bindLong(1, DWKEntity.encryptionMode)
      bindString(2, DWKEntity.publicKey)
      bindString(3, DWKEntity.publicKeyExponent)
    }
    notifyQueries(1872650915) { emit ->
      emit("DWKEntity")
    }
  }

  /**
   * Passing null deletes every row; a non-null value deletes only the row with that id.
   */
  public fun removeAll(id: String?) {
    driver.execute(null, """
        |DELETE FROM DWKEntity
        |WHERE (? ISNULL OR id ${ if (id == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, id)
        }
    notifyQueries(-447310562) { emit ->
      emit("DWKEntity")
    }
  }

  private inner class HasAnyQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DWKEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DWKEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS (
    |    SELECT *
    |    FROM DWKEntity
    |    WHERE (? ISNULL OR id ${ if (id == null) "IS" else "==" } ?)
    |)
    """.trimMargin(), mapper, 2) {
          bindString(0, id)
          bindString(1, id)
        }

    override fun toString(): String = "Dwk.sq:hasAny"
  }

  private inner class SelectSingleQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DWKEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DWKEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1190337856, """
    |SELECT *
    |FROM DWKEntity
    |WHERE id == ?
    """.trimMargin(), mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "Dwk.sq:selectSingle"
  }
}
