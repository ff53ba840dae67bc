/*
 * Stores and reads failed or aborted payment attempts in the posUnsuccessfulTransaction table
 * through a SQLDelight driver. selectAll filters by serial number and by a date-time range built
 * from each row's date and hour; inserts, pruning and deletes run plain statements with their
 * values bound as parameters and then emit "posUnsuccessfulTransaction", the key every query here
 * listens on, so live queries re-run after each write.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class UnsuccessfulTransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each filter is optional: a null argument turns it off. Columns are read by position in the
   * table's order, id first.
   */
  public fun <T : Any> selectAll(
    serialNumber: String?,
    from: String?,
    to: String?,
    mapper: (
      id: Long,
      value_: Long?,
      paymentType: Long?,
      installments: Long?,
      date: String?,
      hour: String?,
      status: String?,
      cause: String?,
      serialNumber: String?,
    ) -> T,
  ): Query<T> = SelectAllQuery(serialNumber, from, to) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  public fun selectAll(
    serialNumber: String?,
    from: String?,
    to: String?,
  ): Query<PosUnsuccessfulTransaction> = selectAll(serialNumber, from, to) { id, value_,
      paymentType, installments, date, hour, status, cause, serialNumber_ ->
    PosUnsuccessfulTransaction(
      id,
      value_,
      paymentType,
      installments,
      date,
      hour,
      status,
      cause,
      serialNumber_
    )
  }

  /**
   * The id column is not in the insert list, so the database assigns it.
   */
  public fun insert(posUnsuccessfulTransaction: PosUnsuccessfulTransaction) {
    driver.execute(-1925683170, """
        |INSERT INTO posUnsuccessfulTransaction (
        |    value,
        |    paymentType,
        |    installments,
        |    date,
        |    hour,
        |    status,
        |    cause,
        |    serialNumber
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindLong(0, posUnsuccessfulTransaction.value_)
          bindLong(1, posUnsuccessfulTransaction.paymentType)
          bindLong(2, posUnsuccessfulTransaction.installments)
          bindString(3, posUnsuccessfulTransaction.date)
          bindString(4, posUnsuccessfulTransaction.hour)
          bindString(5, posUnsuccessfulTransaction.status)
          bindString(6, posUnsuccessfulTransaction.cause)
          bindString(7, posUnsuccessfulTransaction.serialNumber)
        }
    notifyQueries(-1925683170) { emit ->
      emit("posUnsuccessfulTransaction")
    }
  }

  /**
   * With a null serialNumber every row is deleted; otherwise only rows of that serial number.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, """
        |DELETE FROM posUnsuccessfulTransaction
        |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }
    notifyQueries(384712201) { emit ->
      emit("posUnsuccessfulTransaction")
    }
  }

  /**
   * Deletes rows whose date is more than 90 days before the current date, as the other tables'
   * prune does; a date SQLite cannot parse keeps its row.
   */
  public fun prune() {
    driver.execute(1655820317, """
        |DELETE FROM posUnsuccessfulTransaction
        |WHERE DATE(posUnsuccessfulTransaction.date) < DATE('NOW', '-90 DAYS')
        """.trimMargin(), 0)
    notifyQueries(1655820317) { emit ->
      emit("posUnsuccessfulTransaction")
    }
  }

  private inner class SelectAllQuery<out T : Any>(
    public val serialNumber: String?,
    public val from: String?,
    public val to: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posUnsuccessfulTransaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posUnsuccessfulTransaction", listener = listener)
    }

    /**
     * Date bounds are inclusive and compare DATETIME of date and hour, joined by a space, against
     * DATETIME of the argument.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM posUnsuccessfulTransaction AS t
    |WHERE (? ISNULL OR t.serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
    |    AND (? ISNULL OR DATETIME(t.date || ' ' || t.hour) >= DATETIME(?))
    |    AND (? ISNULL OR DATETIME(t.date || ' ' || t.hour) <= DATETIME(?))
    """.trimMargin(), mapper, 6) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
      bindString(2, from)
      bindString(3, from)
      bindString(4, to)
      bindString(5, to)
    }

    override fun toString(): String = "UnsuccessfulTransaction.sq:selectAll"
  }
}
