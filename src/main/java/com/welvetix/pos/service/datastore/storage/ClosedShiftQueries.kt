/*
 * Reads and writes the posClosedShifts table through SQLDelight, using the parameters the callers
 * pass in. Each read comes in two overloads: a generic one that hands cursor columns to a caller's
 * mapper, and one that builds a row type through it. Writes run through driver.execute and then
 * notifyQueries with the "posClosedShifts" key. Every inner query class listens on that same key,
 * so any insert, delete or prune makes observers of these queries re-run. Nullable filter
 * arguments switch the SQL between IS and ==, so a null argument matches only NULL columns, except
 * where a "? ISNULL" guard turns the filter off.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ClosedShiftQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 11, so the mapper order must match the table's column order
   * returned by SELECT *. Columns 10 and 11 are asserted non-null, so a row with NULL
   * shiftClosingFromDateAndTime or serialNumber throws while mapping.
   */
  public fun <T : Any> selectAllTransactions(
    shiftId: Long?,
    serialNumber: String?,
    status: String?,
    mapper: (
      id: Long?,
      value: Long?,
      paymentType: Long?,
      installmentPayment: String?,
      brand: String?,
      date: String?,
      hour: String?,
      status: String?,
      shiftId: Long?,
      shiftClosingDateAndTime: String?,
      shiftClosingFromDateAndTime: String,
      serialNumber: String,
    ) -> T,
  ): Query<T> = SelectAllTransactionsQuery(shiftId, serialNumber, status) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)!!
    )
  }

  /**
   * Maps each row one-to-one into PosClosedShifts; the trailing underscores only avoid clashing
   * with this method's own parameter names.
   */
  public fun selectAllTransactions(
    shiftId: Long?,
    serialNumber: String?,
    status: String?,
  ): Query<PosClosedShifts> = selectAllTransactions(shiftId, serialNumber, status) {
      id, value_, paymentType, installmentPayment, brand, date, hour, status_, shiftId_,
      shiftClosingDateAndTime, shiftClosingFromDateAndTime, serialNumber_ ->
    PosClosedShifts(
      id!!,
      value_,
      paymentType,
      installmentPayment,
      brand,
      date,
      hour,
      status_,
      shiftId_,
      shiftClosingDateAndTime,
      shiftClosingFromDateAndTime,
      serialNumber_
    )
  }

  /**
   * The SQL text is fixed, so a constant identifier and the plain Query factory are enough here.
   * MAX is an aggregate, so even an empty table yields one row whose value is NULL, and the mapper
   * then receives null.
   */
  public fun <T : Any> latestClosingDatetime(mapper: (closingDatetime: String?) -> T): Query<T> =
      Query(-890029095, arrayOf("posClosedShifts"), driver, "ClosedShift.sq",
      "latestClosingDatetime", """
  |SELECT MAX(DATETIME(shiftClosingDateAndTime)) AS closingDatetime
  |FROM posClosedShifts
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun latestClosingDatetime(): Query<LatestClosingDatetime> = latestClosingDatetime {
      closingDatetime -> LatestClosingDatetime(
    closingDatetime
  )
  }

  /**
   * The SQL varies with serialNumber being null or not, so the work is done by LatestShiftIdQuery,
   * which builds the text on each execution.
   */
  public fun <T : Any> latestShiftId(serialNumber: String?, mapper: (shiftId: Long?) -> T):
      Query<T> = LatestShiftIdQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun latestShiftId(serialNumber: String?): Query<LatestShiftId> = latestShiftId(serialNumber) {
      shiftId -> LatestShiftId(
    shiftId
  )
  }

  /**
   * The value is asserted non-null, so a matching row whose shiftClosingFromDateAndTime does not
   * parse as a datetime, giving NULL from DATETIME, throws during mapping.
   */
  public fun openingDatetime(shiftId: Long?): Query<String> = OpeningDatetimeQuery(shiftId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Same pattern as openingDatetime, but on shiftClosingDateAndTime; a NULL result from DATETIME
   * throws during mapping.
   */
  public fun closingDatetime(shiftId: Long?): Query<String> = ClosingDatetimeQuery(shiftId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Both parts come from one shiftClosingDateAndTime value, for example "2024-01-05 18:30:00"
   * gives date "2024-01-05" and time "18:30:00"; either part being NULL throws.
   */
  public fun <T : Any> closingDataAndTime(shiftId: Long?, mapper: (date: String, time: String) ->
      T): Query<T> = ClosingDataAndTimeQuery(shiftId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun closingDataAndTime(shiftId: Long?): Query<ClosingDataAndTime> = closingDataAndTime(shiftId)
      { date, time -> ClosingDataAndTime(
    date,
    time
  )
  }

  /**
   * The id column is not in the insert list, so its value is left to the database. The bind
   * indexes 0 to 10 follow the column list order, and moving one without the other stores values
   * in the wrong columns.
   */
  public fun insertSingle(posClosedShifts: PosClosedShifts) {
    driver.execute(1593825105, """INSERT INTO posClosedShifts (
      |    value,
      |    paymentType,
      |    installmentPayment,
      |    brand,
      |    date,
      |    hour,
      |    status,
      |    shiftId,
      |    shiftClosingDateAndTime,
      |    shiftClosingFromDateAndTime,
      |    serialNumber
      |)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 11) {
          bindLong(0, posClosedShifts.value_)
          bindLong(1, posClosedShifts.paymentType)
          bindString(2, posClosedShifts.installmentPayment)
          bindString(3, posClosedShifts.brand)
          bindString(4, posClosedShifts.date)
          bindString(5, posClosedShifts.hour)
          bindString(6, posClosedShifts.status)
          bindLong(7, posClosedShifts.shiftId)
          bindString(8, posClosedShifts.shiftClosingDateAndTime)
          bindString(9, posClosedShifts.shiftClosingFromDateAndTime)
          bindString(10, posClosedShifts.serialNumber)
        }
    notifyQueries(1593825105) { emit ->
      emit("posClosedShifts")
    }
  }

  /**
   * serialNumber is bound twice, once for each placeholder. With null, "? ISNULL" is true and
   * every row is deleted. With "ABC", only rows whose serialNumber equals "ABC" go. The identifier
   * is null because the SQL text changes with the argument.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, """
        |DELETE FROM posClosedShifts
        |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }
    notifyQueries(1651449229) { emit ->
      emit("posClosedShifts")
    }
  }

  /**
   * Deletes rows whose date falls more than 90 days before the current date as SQLite computes it.
   * A date that DATE cannot parse gives NULL, the comparison is then not true, and that row is
   * kept.
   */
  public fun prune() {
    driver.execute(-1862010182, """
        |DELETE FROM posClosedShifts
        |WHERE DATE(posClosedShifts.date) < DATE('NOW', '-90 DAYS')
        """.trimMargin(), 0)
    notifyQueries(-1862010182) { emit ->
      emit("posClosedShifts")
    }
  }

  /**
   * shiftId and serialNumber must always match, and null matches only NULL columns. A null status
   * disables the status filter through the "? ISNULL" guard, so every status is returned.
   */
  private inner class SelectAllTransactionsQuery<out T : Any>(
    public val shiftId: Long?,
    public val serialNumber: String?,
    public val status: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name ties this query to the notifyQueries emissions made by the
     * write methods.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM posClosedShifts
    |WHERE shiftId ${ if (shiftId == null) "IS" else "==" } ?
    |    AND serialNumber ${ if (serialNumber == null) "IS" else "==" } ?
    |    AND (? ISNULL OR status ${ if (status == null) "IS" else "==" } ?)
    """.trimMargin(), mapper, 4) {
      // The binds follow the placeholder order. status fills both the ISNULL guard and the
      // comparison.
      bindLong(0, shiftId)
      bindString(1, serialNumber)
      bindString(2, status)
      bindString(3, status)
    }

    /**
     * Label used when the query is printed, naming the source file and query.
     */
    override fun toString(): String = "ClosedShift.sq:selectAllTransactions"
  }

  /**
   * Relies on SQLite's rule that a bare column next to MAX takes its value from the row holding
   * the maximum. If no row matches, the aggregate still returns one row, and shiftId is then NULL.
   */
  private inner class LatestShiftIdQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    /**
     * Built on each call, because the IS or == choice depends on whether serialNumber is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT shiftId
    |FROM (
    |    SELECT
    |        MAX(DATETIME(shiftClosingDateAndTime)),
    |        shiftId
    |    FROM posClosedShifts
    |    WHERE serialNumber ${ if (serialNumber == null) "IS" else "==" } ?
    |)
    """.trimMargin(), mapper, 1) {
      bindString(0, serialNumber)
    }

    override fun toString(): String = "ClosedShift.sq:latestShiftId"
  }

  /**
   * DISTINCT with LIMIT 1 returns at most one value. If a shift's rows hold different opening
   * times, no ORDER BY fixes which one is returned.
   */
  private inner class OpeningDatetimeQuery<out T : Any>(
    public val shiftId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DISTINCT DATETIME(shiftClosingFromDateAndTime) AS openingDatetime
    |FROM posClosedShifts
    |WHERE shiftId ${ if (shiftId == null) "IS" else "==" } ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindLong(0, shiftId)
    }

    override fun toString(): String = "ClosedShift.sq:openingDatetime"
  }

  /**
   * Same structure as OpeningDatetimeQuery, reading the closing datetime instead.
   */
  private inner class ClosingDatetimeQuery<out T : Any>(
    public val shiftId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DISTINCT DATETIME(shiftClosingDateAndTime) AS closingDatetime
    |FROM posClosedShifts
    |WHERE shiftId ${ if (shiftId == null) "IS" else "==" } ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindLong(0, shiftId)
    }

    override fun toString(): String = "ClosedShift.sq:closingDatetime"
  }

  /**
   * DATE and TIME split the same closing value. DISTINCT works on the pair, and LIMIT 1 keeps one
   * unordered pair.
   */
  private inner class ClosingDataAndTimeQuery<out T : Any>(
    public val shiftId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DISTINCT
    |    DATE(shiftClosingDateAndTime) AS `date`,
    |    TIME(shiftClosingDateAndTime) AS `time`
    |FROM posClosedShifts
    |WHERE shiftId ${ if (shiftId == null) "IS" else "==" } ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindLong(0, shiftId)
    }

    override fun toString(): String = "ClosedShift.sq:closingDataAndTime"
  }
}
