/*
 * Stores and reads point-of-sale transaction rows in the posTransaction table through an
 * SQLDelight driver. The filtered read and the latest-row read are inner Query classes. They bind
 * their arguments when executed and map each cursor row, by column position, into either a
 * caller's mapper or a PosTransaction. Inserts, deletes, cancellation and pruning run plain
 * statements and then emit "posTransaction" through notifyQueries. Every query registers its
 * listeners on that same table key, so live queries are told to re-run after each write. Column
 * positions in the mappers and bind indexes in the writes must stay in step with the table's
 * column order.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits driver and notifyQueries from TransacterImpl, and every read and write here goes
 * through that one driver.
 */
public class TransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each filter is optional: a null argument turns that filter off rather than matching NULL.
   * Columns are read by position, so SELECT * must return id, value, paymentType and installments
   * first and the rest in the mapper's order. A NULL in any of the first four columns makes the !!
   * throw.
   */
  public fun <T : Any> selectAll(
    serialNumber: String?,
    status: String?,
    brand: String?,
    minimumValue: Long?,
    maximumValue: Long?,
    fromDatetime: String?,
    toDatetime: String?,
    mapper: (
      id: Long,
      value_: Long?,
      paymentType: Long?,
      installments: Long?,
      documentType: String?,
      brand: String?,
      acquiring: String?,
      pan: String?,
      auto: String?,
      address: String?,
      document: String?,
      nsu: String?,
      sellerName: String?,
      date: String?,
      hour: String?,
      cv: String?,
      arqc: String?,
      aid: String?,
      status: String?,
      customerReceipt: String?,
      sellerReceipt: String?,
      approvalMessage: String?,
      aidLabel: String?,
      transactionId: String?,
      serialNumber: String?,
      canceledDate: String?,
      canceledHour: String?,
      receiptId: String?,
      pixId: String?,
      cardFingerprint: String?,
    ) -> T,
  ): Query<T> = SelectAllQuery(serialNumber, status, brand, minimumValue, maximumValue, fromDatetime, toDatetime) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)
    )
  }

  /**
   * Uses the same filters as the generic overload but builds each row straight into a
   * PosTransaction. Lambda parameters that would shadow the filter arguments get a trailing
   * underscore.
   */
  public fun selectAll(
    serialNumber: String?,
    status: String?,
    brand: String?,
    minimumValue: Long?,
    maximumValue: Long?,
    fromDatetime: String?,
    toDatetime: String?,
  ): Query<PosTransaction> = selectAll(serialNumber, status, brand, minimumValue, maximumValue, fromDatetime, toDatetime) { id, value_, paymentType, installments, documentType, brand_, acquiring, pan, auto, address, document, nsu, sellerName, date, hour, cv, arqc, aid, status_, customerReceipt, sellerReceipt, approvalMessage, aidLabel, transactionId, serialNumber_, canceledDate, canceledHour, receiptId, pixId, cardFingerprint ->
    PosTransaction(
      id,
      value_,
      paymentType,
      installments,
      documentType,
      brand_,
      acquiring,
      pan,
      auto,
      address,
      document,
      nsu,
      sellerName,
      date,
      hour,
      cv,
      arqc,
      aid,
      status_,
      customerReceipt,
      sellerReceipt,
      approvalMessage,
      aidLabel,
      transactionId,
      serialNumber_,
      canceledDate,
      canceledHour,
      receiptId,
      pixId,
      cardFingerprint
    )
  }

  /**
   * Returns at most one row, the one with the highest id for the given serialNumber. Unlike
   * selectAll, null here does not mean "any": it matches only rows whose serialNumber is NULL.
   */
  public fun <T : Any> selectLatest(serialNumber: String?, mapper: (
    id: Long,
    value_: Long?,
    paymentType: Long?,
    installments: Long?,
    documentType: String?,
    brand: String?,
    acquiring: String?,
    pan: String?,
    auto: String?,
    address: String?,
    document: String?,
    nsu: String?,
    sellerName: String?,
    date: String?,
    hour: String?,
    cv: String?,
    arqc: String?,
    aid: String?,
    status: String?,
    customerReceipt: String?,
    sellerReceipt: String?,
    approvalMessage: String?,
    aidLabel: String?,
    transactionId: String?,
    serialNumber: String?,
    canceledDate: String?,
    canceledHour: String?,
    receiptId: String?,
    pixId: String?,
    cardFingerprint: String?,
  ) -> T): Query<T> = SelectLatestQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29)
    )
  }

  /**
   * PosTransaction-building form of selectLatest, with serialNumber_ renamed to avoid shadowing
   * the argument.
   */
  public fun selectLatest(serialNumber: String?): Query<PosTransaction> = selectLatest(serialNumber) { id, value_, paymentType, installments, documentType, brand, acquiring, pan, auto, address, document, nsu, sellerName, date, hour, cv, arqc, aid, status, customerReceipt, sellerReceipt, approvalMessage, aidLabel, transactionId, serialNumber_, canceledDate, canceledHour, receiptId, pixId, cardFingerprint ->
    PosTransaction(
      id,
      value_,
      paymentType,
      installments,
      documentType,
      brand,
      acquiring,
      pan,
      auto,
      address,
      document,
      nsu,
      sellerName,
      date,
      hour,
      cv,
      arqc,
      aid,
      status,
      customerReceipt,
      sellerReceipt,
      approvalMessage,
      aidLabel,
      transactionId,
      serialNumber_,
      canceledDate,
      canceledHour,
      receiptId,
      pixId,
      cardFingerprint
    )
  }

  /**
   * Utiliza a data e hora do posTransaction registrado para obter o primeiro datetime
   */
  public fun <T : Any> firstDatetime(mapper: (datetime: String?) -> T): Query<T> = Query(719025651, arrayOf("posTransaction"), driver, "Transaction.sq", "firstDatetime", """
  |SELECT MIN(DATETIME(t.date || ' ' || t.hour)) AS `datetime`
  |FROM posTransaction AS t
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Utiliza a data e hora do posTransaction registrado para obter o primeiro datetime
   */
  public fun firstDatetime(): Query<FirstDatetime> = firstDatetime { datetime ->
    FirstDatetime(
      datetime
    )
  }

  /**
   * The id column is not in the insert list, so posTransaction.id is never written.
   */
  public fun insertSingle(posTransaction: PosTransaction) {
    driver.execute(926825401, """
        |INSERT INTO posTransaction (
        |    value,
        |    paymentType,
        |    installments,
        |    documentType,
        |    brand,
        |    acquiring,
        |    pan,
        |    auto,
        |    address,
        |    document,
        |    nsu,
        |    sellerName,
        |    date,
        |    hour,
        |    cv,
        |    arqc,
        |    aid,
        |    status,
        |    customerReceipt,
        |    sellerReceipt,
        |    approvalMessage,
        |    aidLabel,
        |    transactionId,
        |    serialNumber,
        |    canceledDate,
        |    canceledHour,
        |    receiptId,
        |    pixId,
        |    cardFingerprint
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          // Indexes 0 to 28 follow the column list above one to one. Adding a column means
          // changing the list, the VALUES placeholders, the count 29 and these binds together.
          bindLong(0, posTransaction.value_)
          bindLong(1, posTransaction.paymentType)
          bindLong(2, posTransaction.installments)
          bindString(3, posTransaction.documentType)
          bindString(4, posTransaction.brand)
          bindString(5, posTransaction.acquiring)
          bindString(6, posTransaction.pan)
          bindString(7, posTransaction.auto)
          bindString(8, posTransaction.address)
          bindString(9, posTransaction.document)
          bindString(10, posTransaction.nsu)
          bindString(11, posTransaction.sellerName)
          bindString(12, posTransaction.date)
          bindString(13, posTransaction.hour)
          bindString(14, posTransaction.cv)
          bindString(15, posTransaction.arqc)
          bindString(16, posTransaction.aid)
          bindString(17, posTransaction.status)
          bindString(18, posTransaction.customerReceipt)
          bindString(19, posTransaction.sellerReceipt)
          bindString(20, posTransaction.approvalMessage)
          bindString(21, posTransaction.aidLabel)
          bindString(22, posTransaction.transactionId)
          bindString(23, posTransaction.serialNumber)
          bindString(24, posTransaction.canceledDate)
          bindString(25, posTransaction.canceledHour)
          bindString(26, posTransaction.receiptId)
          bindString(27, posTransaction.pixId)
          bindString(28, posTransaction.cardFingerprint)
        }
    // Emits the table key the queries listen on, so active selectAll and selectLatest results are
    // re-run after the insert.
    notifyQueries(926825401) { emit ->
      emit("posTransaction")
    }
  }

  /**
   * With a null serialNumber every row is deleted; otherwise only rows whose serialNumber equals
   * it are deleted.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, """
        |DELETE FROM posTransaction
        |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          // The value is bound twice: the first copy feeds "? ISNULL" and the second feeds the
          // comparison. With null, "? ISNULL" is true and the WHERE holds for every row. With a
          // non-null value, it is false and only the equality decides.
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }
    notifyQueries(1910067749) { emit ->
      emit("posTransaction")
    }
  }

  /**
   * Marks the row canceled and also moves it to MAX(id) + 1, so it becomes the newest row and a
   * later selectLatest for its serial number returns it. Example: with ids 3, 5 and 7, canceling 5
   * sets its id to 8 and its status to 'canceled'. An id that matches no row changes nothing.
   */
  public fun cancelSingle(id: Long) {
    driver.execute(-1646390598, """
        |UPDATE posTransaction
        |SET
        |    id = (
        |        SELECT MAX(id) + 1
        |        FROM posTransaction
        |    ),
        |    status = 'canceled'
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindLong(0, id)
        }
    notifyQueries(-1646390598) { emit ->
      emit("posTransaction")
    }
  }

  /**
   * Deletes rows whose date, read through SQLite's DATE, is more than 90 days before the current
   * date, and SQLite evaluates 'NOW' in UTC. A date that DATE cannot parse gives NULL, the
   * comparison is then not true, and the row is kept.
   */
  public fun prune() {
    driver.execute(-2010105006, """
        |DELETE FROM posTransaction
        |WHERE DATE(posTransaction.date) < DATE('NOW', '-90 DAYS')
        """.trimMargin(), 0)
    notifyQueries(-2010105006) { emit ->
      emit("posTransaction")
    }
  }

  /**
   * Holds the filter values so execute can build and bind the SQL each time the query runs or is
   * re-run after a notification.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val serialNumber: String?,
    public val status: String?,
    public val brand: String?,
    public val minimumValue: Long?,
    public val maximumValue: Long?,
    public val fromDatetime: String?,
    public val toDatetime: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the same "posTransaction" key that the write methods emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("posTransaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posTransaction", listener = listener)
    }

    /**
     * The IS or == operator is chosen from the Kotlin value when the SQL text is built. Each of
     * the seven filters uses two placeholders, 14 in all. Value bounds are inclusive. Date bounds
     * compare DATETIME of date and hour, joined by a space, against DATETIME of the argument. An
     * argument SQLite cannot parse yields NULL, and then no row passes that bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM posTransaction AS t
    |WHERE (? ISNULL OR t.serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
    |    AND (? ISNULL OR t.status ${ if (status == null) "IS" else "==" } ?)
    |    AND (? ISNULL OR t.brand ${ if (brand == null) "IS" else "==" } ?)
    |    AND (? ISNULL OR t.value >= ?)
    |    AND (? ISNULL OR t.value <= ?)
    |    AND (? ISNULL OR DATETIME(t.date || ' ' || t.hour) >= DATETIME(?))
    |    AND (? ISNULL OR DATETIME(t.date || ' ' || t.hour) <= DATETIME(?))
    """.trimMargin(), mapper, 14) {
      // Example: status "canceled" with every other filter null binds "canceled" at 2 and 3, so
      // only canceled rows pass. Each null pair makes its "? ISNULL" true and lets every row
      // through that filter.
      bindString(0, serialNumber)
      bindString(1, serialNumber)
      bindString(2, status)
      bindString(3, status)
      bindString(4, brand)
      bindString(5, brand)
      bindLong(6, minimumValue)
      bindLong(7, minimumValue)
      bindLong(8, maximumValue)
      bindLong(9, maximumValue)
      bindString(10, fromDatetime)
      bindString(11, fromDatetime)
      bindString(12, toDatetime)
      bindString(13, toDatetime)
    }

    /**
     * Label used when the query is printed.
     */
    override fun toString(): String = "Transaction.sq:selectAll"
  }

  /**
   * Holds serialNumber for the subquery that picks the newest matching id.
   */
  private inner class SelectLatestQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posTransaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posTransaction", listener = listener)
    }

    /**
     * If no row matches, MAX(id) is NULL, "id == NULL" is never true, and the result is empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM posTransaction
    |WHERE id == (
    |    SELECT MAX(id)
    |    FROM posTransaction
    |    WHERE serialNumber ${ if (serialNumber == null) "IS" else "==" } ?
    |)
    """.trimMargin(), mapper, 1) {
      // Only one placeholder is needed, since unlike selectAll there is no ISNULL bypass here.
      bindString(0, serialNumber)
    }

    /**
     * Label used when the query is printed.
     */
    override fun toString(): String = "Transaction.sq:selectLatest"
  }
}
