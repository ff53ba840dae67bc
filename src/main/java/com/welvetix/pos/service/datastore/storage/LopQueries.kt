/*
 * Reads and writes rows of the LOPEntity table (credit and debit product lists, keyed by the
 * terminal serial held in id) through a SQLDelight SqlDriver. Reads return Query objects that run
 * their SQL with the caller's arguments bound as parameters and map each cursor row by column
 * position; each write runs its SQL and then signals the "LOPEntity" key, on which every query
 * here listens. A null serial in hasAny and removeAll matches every row.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LopQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS always yields one row holding 0 or 1, so the assertion cannot fail.
   */
  public fun hasAny(id: String?): Query<Boolean> = HasAnyQuery(id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Columns are read by position in the table's order: id, creditProducts, creditProductsLength,
   * debitProducts, debitProductsLength.
   */
  public fun <T : Any> selectSingle(id: String, mapper: (
    id: String,
    creditProducts: String,
    creditProductsLength: Long,
    debitProducts: String,
    debitProductsLength: Long,
  ) -> T): Query<T> = SelectSingleQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectSingle(id: String): Query<LOPEntity> = selectSingle(id) { id_, creditProducts,
      creditProductsLength, debitProducts, debitProductsLength ->
    LOPEntity(
      id_,
      creditProducts,
      creditProductsLength,
      debitProducts,
      debitProductsLength
    )
  }

  /**
   * id is the primary key, so a second insert for the same serial replaces the earlier row.
   */
  public fun insertOrReplaceSingle(LOPEntity: LOPEntity) {
    driver.execute(-1311954723, """
    |INSERT OR REPLACE INTO LOPEntity (
    |    id,
    |    creditProducts,
    |    creditProductsLength,
    |    debitProducts,
    |    debitProductsLength
    |)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      bindString(0, LOPEntity.id)
      bindString(1, LOPEntity.creditProducts)
      bindLong(2, LOPEntity.creditProductsLength)
      bindString(3, LOPEntity.debitProducts)
      bindLong(4, LOPEntity.debitProductsLength)
    }
    notifyQueries(-1311954723) { emit ->
      emit("LOPEntity")
    }
  }

  /**
   * Passing null deletes every row; a non-null value deletes only the row with that id.
   */
  public fun removeAll(id: String?) {
    driver.execute(null, """
        |DELETE FROM LOPEntity
        |WHERE (? ISNULL OR id ${ if (id == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, id)
        }
    notifyQueries(-1023876418) { emit ->
      emit("LOPEntity")
    }
  }

  private inner class HasAnyQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LOPEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LOPEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS (
    |    SELECT *
    |    FROM LOPEntity
    |    WHERE (? ISNULL OR id ${ if (id == null) "IS" else "==" } ?)
    |)
    """.trimMargin(), mapper, 2) {
          bindString(0, id)
          bindString(1, id)
        }

    override fun toString(): String = "Lop.sq:hasAny"
  }

  private inner class SelectSingleQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LOPEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LOPEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1566204183, """
    |SELECT *
    |FROM LOPEntity
    |WHERE id == ?
    """.trimMargin(), mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "Lop.sq:selectSingle"
  }
}
