/*
 * Reads and writes rows of the TLREntity table through a SQLDelight SqlDriver, filtering most
 * statements by an optional serial number. Reads return Query objects whose execute runs the SQL
 * against the driver and hands the cursor to a mapper; each write runs its SQL and then signals
 * the "TLREntity" key. Queries register listeners on that same key, so any insert or delete makes
 * live queries re-run. The read filters and removeAll share one pattern: a null serial number
 * matches every row, and a non-null one matches only equal rows.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver field, transaction support and notifyQueries, which every
 * write method here uses to reach listeners on "TLREntity".
 */
public class TlrQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS always returns exactly one row holding 0 or 1, never NULL, so the non-null assertion on
   * getBoolean cannot fail for this statement.
   */
  public fun hasAny(serialNumber: String?): Query<Boolean> = HasAnyQuery(serialNumber) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Cursor indices 0..44 follow the table's column order as returned by SELECT *, with id at 0.
   * Every column is asserted non-null, so a NULL stored in any column throws when that row is
   * mapped.
   */
  public fun <T : Any> selectAll(serialNumber: String?, mapper: (
    id: Long,
    position: Long,
    bcSize: Long,
    tableId: Long,
    acquirer: Long,
    registryId: Long,
    aidSize: Long,
    aid: String,
    applicationType: Long,
    applicationAcqName: String,
    emvApplicationPattern: Long,
    applicationVersionNumber1: String,
    applicationVersionNumber2: String,
    applicationVersionNumber3: String,
    terminalCountryCode: Long,
    transactionCurrencyCode: Long,
    transactionCurrencyExponent: Long,
    merchantIdentifier: String,
    merchantCategoryCode: String,
    terminalId: String,
    terminalCapabilities: String,
    additionalTerminalCapabilities: String,
    terminalType: Long,
    terminalActionCodeDefault: String,
    terminalActionCodeDenial: String,
    terminalActionCodeOnline: String,
    terminalFloorLimit: String,
    transactionCategoryCode: String,
    contactlessAction: String,
    terminalHandlingCapacityForReferredAID: Long,
    terminalReaderCtlsTransactionLimit: String,
    terminalReaderCtlsTransactionFloorLimit: String,
    terminalReaderCVMRequiredLimit: String,
    payPassMagStripeApplicationVersionNumber: String,
    ctlsApplicationSelectionMethod: Long,
    tDol: String,
    dDol: String,
    authorizationResponseCodes: String,
    terminalActionCodeCtlsDefault: String,
    terminalActionCodeCtlsDenial: String,
    terminalActionCodeCtlsOnline: String,
    RequiredEmvFlags: String,
    optionalEmvFlags: String,
    serialNumber: String,
    realAcquirer: Long,
  ) -> T): Query<T> = SelectAllQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getString(26)!!,
      cursor.getString(27)!!,
      cursor.getString(28)!!,
      cursor.getLong(29)!!,
      cursor.getString(30)!!,
      cursor.getString(31)!!,
      cursor.getString(32)!!,
      cursor.getString(33)!!,
      cursor.getLong(34)!!,
      cursor.getString(35)!!,
      cursor.getString(36)!!,
      cursor.getString(37)!!,
      cursor.getString(38)!!,
      cursor.getString(39)!!,
      cursor.getString(40)!!,
      cursor.getString(41)!!,
      cursor.getString(42)!!,
      cursor.getString(43)!!,
      cursor.getLong(44)!!,
    )
  }

  /**
   * Uses the generic overload with a mapper that passes all 45 columns straight into a TLREntity,
   * in the same order.
   */
  public fun selectAll(serialNumber: String?): Query<TLREntity> = selectAll(serialNumber) { id,
      position, bcSize, tableId, acquirer, registryId, aidSize, aid, applicationType,
      applicationAcqName, emvApplicationPattern, applicationVersionNumber1,
      applicationVersionNumber2, applicationVersionNumber3, terminalCountryCode,
      transactionCurrencyCode, transactionCurrencyExponent, merchantIdentifier,
      merchantCategoryCode, terminalId, terminalCapabilities, additionalTerminalCapabilities,
      terminalType, terminalActionCodeDefault, terminalActionCodeDenial, terminalActionCodeOnline,
      terminalFloorLimit, transactionCategoryCode, contactlessAction,
      terminalHandlingCapacityForReferredAID, terminalReaderCtlsTransactionLimit,
      terminalReaderCtlsTransactionFloorLimit, terminalReaderCVMRequiredLimit,
      payPassMagStripeApplicationVersionNumber, ctlsApplicationSelectionMethod, tDol, dDol,
      authorizationResponseCodes, terminalActionCodeCtlsDefault, terminalActionCodeCtlsDenial,
      terminalActionCodeCtlsOnline, RequiredEmvFlags, optionalEmvFlags, serialNumber, realAcquirer
        ->
    TLREntity(
      id,
      position,
      bcSize,
      tableId,
      acquirer,
      registryId,
      aidSize,
      aid,
      applicationType,
      applicationAcqName,
      emvApplicationPattern,
      applicationVersionNumber1,
      applicationVersionNumber2,
      applicationVersionNumber3,
      terminalCountryCode,
      transactionCurrencyCode,
      transactionCurrencyExponent,
      merchantIdentifier,
      merchantCategoryCode,
      terminalId,
      terminalCapabilities,
      additionalTerminalCapabilities,
      terminalType,
      terminalActionCodeDefault,
      terminalActionCodeDenial,
      terminalActionCodeOnline,
      terminalFloorLimit,
      transactionCategoryCode,
      contactlessAction,
      terminalHandlingCapacityForReferredAID,
      terminalReaderCtlsTransactionLimit,
      terminalReaderCtlsTransactionFloorLimit,
      terminalReaderCVMRequiredLimit,
      payPassMagStripeApplicationVersionNumber,
      ctlsApplicationSelectionMethod,
      tDol,
      dDol,
      authorizationResponseCodes,
      terminalActionCodeCtlsDefault,
      terminalActionCodeCtlsDenial,
      terminalActionCodeCtlsOnline,
      RequiredEmvFlags,
      optionalEmvFlags,
      serialNumber,
      realAcquirer,
    )
  }

  /**
   * MAX over zero matching rows still yields one row whose value is NULL, so the mapper takes
   * Long? and the column is read without a non-null assertion.
   */
  public fun <T : Any> sellerIndexFor(serialNumber: String?, mapper: (index: Long?) -> T):
      Query<T> = SellerIndexForQuery(serialNumber) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the nullable maximum in SellerIndexFor; a null index means no rows matched the filter.
   */
  public fun sellerIndexFor(serialNumber: String?): Query<SellerIndexFor> =
      sellerIndexFor(serialNumber) { index ->
    SellerIndexFor(
      index
    )
  }

  /**
   * Adds one row per call. The id column is left out of the insert, so the database supplies it
   * and any id set on the passed entity is ignored.
   */
  public fun insertSingle(TLREntity: TLREntity) {
    // The SQL text never changes here, so a fixed identifier lets the driver reuse the prepared
    // statement; the final 44 must equal the number of placeholders.
    driver.execute(-611779115, """
    |INSERT INTO TLREntity (
    |    position,
    |    bcSize,
    |    tableId,
    |    acquirer,
    |    registryId,
    |    aidSize,
    |    aid,
    |    applicationType,
    |    applicationAcqName,
    |    emvApplicationPattern,
    |    applicationVersionNumber1,
    |    applicationVersionNumber2,
    |    applicationVersionNumber3,
    |    terminalCountryCode,
    |    transactionCurrencyCode,
    |    transactionCurrencyExponent,
    |    merchantIdentifier,
    |    merchantCategoryCode,
    |    terminalId,
    |    terminalCapabilities,
    |    additionalTerminalCapabilities,
    |    terminalType,
    |    terminalActionCodeDefault,
    |    terminalActionCodeDenial,
    |    terminalActionCodeOnline,
    |    terminalFloorLimit,
    |    transactionCategoryCode,
    |    contactlessAction,
    |    terminalHandlingCapacityForReferredAID,
    |    terminalReaderCtlsTransactionLimit,
    |    terminalReaderCtlsTransactionFloorLimit,
    |    terminalReaderCVMRequiredLimit,
    |    payPassMagStripeApplicationVersionNumber,
    |    ctlsApplicationSelectionMethod,
    |    tDol,
    |    dDol,
    |    authorizationResponseCodes,
    |    terminalActionCodeCtlsDefault,
    |    terminalActionCodeCtlsDenial,
    |    terminalActionCodeCtlsOnline,
    |    RequiredEmvFlags,
    |    optionalEmvFlags,
    |    serialNumber,
    |    realAcquirer
    |)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 44) {
      // Bind indices 0..43 must follow the column list above exactly; swapping two lines of the
      // same type would silently store values in the wrong columns.
      bindLong(0, TLREntity.position)
      bindLong(1, TLREntity.bcSize)
      bindLong(2, TLREntity.tableId)
      bindLong(3, TLREntity.acquirer)
      bindLong(4, TLREntity.registryId)
      bindLong(5, TLREntity.aidSize)
      bindString(6, TLREntity.aid)
      bindLong(7, TLREntity.applicationType)
      bindString(8, TLREntity.applicationAcqName)
      bindLong(9, TLREntity.emvApplicationPattern)
      bindString(10, TLREntity.applicationVersionNumber1)
      bindString(11, TLREntity.applicationVersionNumber2)
      bindString(12, TLREntity.applicationVersionNumber3)
      bindLong(13, TLREntity.terminalCountryCode)
      bindLong(14, TLREntity.transactionCurrencyCode)
      bindLong(15, TLREntity.transactionCurrencyExponent)
      bindString(16, TLREntity.merchantIdentifier)
      bindString(17, TLREntity.merchantCategoryCode)
      bindString(18, TLREntity.terminalId)
      bindString(19, TLREntity.terminalCapabilities)
      bindString(20, TLREntity.additionalTerminalCapabilities)
      bindLong(21, TLREntity.terminalType)
      bindString(22, TLREntity.terminalActionCodeDefault)
      bindString(23, TLREntity.terminalActionCodeDenial)
      bindString(24, TLREntity.terminalActionCodeOnline)
      bindString(25, TLREntity.terminalFloorLimit)
      bindString(26, TLREntity.transactionCategoryCode)
      bindString(27, TLREntity.contactlessAction)
      bindLong(28, TLREntity.terminalHandlingCapacityForReferredAID)
      bindString(29, TLREntity.terminalReaderCtlsTransactionLimit)
      bindString(30, TLREntity.terminalReaderCtlsTransactionFloorLimit)
      bindString(31, TLREntity.terminalReaderCVMRequiredLimit)
      bindString(32, TLREntity.payPassMagStripeApplicationVersionNumber)
      bindLong(33, TLREntity.ctlsApplicationSelectionMethod)
      bindString(34, TLREntity.tDol)
      bindString(35, TLREntity.dDol)
      bindString(36, TLREntity.authorizationResponseCodes)
      bindString(37, TLREntity.terminalActionCodeCtlsDefault)
      bindString(38, TLREntity.terminalActionCodeCtlsDenial)
      bindString(39, TLREntity.terminalActionCodeCtlsOnline)
      bindString(40, TLREntity.RequiredEmvFlags)
      bindString(41, TLREntity.optionalEmvFlags)
      bindString(42, TLREntity.serialNumber)
      bindLong(43, TLREntity.realAcquirer)
    }
    // Runs after the insert so that listeners on "TLREntity" re-query and see the new row.
    notifyQueries(-611779115) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * Passing null deletes every row in the table; a non-null value deletes only the rows whose
   * serialNumber equals it.
   */
  public fun removeAll(serialNumber: String?) {
    // The identifier is null because the statement text changes with whether serialNumber is null
    // (IS versus ==), so one cached statement could not serve both forms.
    driver.execute(null, """
        |DELETE FROM TLREntity
        |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
        """.trimMargin(), 2) {
          // The same value fills both placeholders: the first feeds the ISNULL test, the second
          // the comparison. For "A", NULL ISNULL is false, so only rows equal to 'A' are removed;
          // for null the first test is true for every row.
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }
    // Signals the same "TLREntity" key as the other writes, so listening queries re-run after the
    // delete.
    notifyQueries(-762894967) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * Removes a row if either condition holds. For serialNumber "S1" and acquirer 3, rows of "S1"
   * with any acquirer go, and so do rows with acquirer 3 under any serial number.
   */
  public fun resetFor(serialNumber: String, acquirer: Long) {
    driver.execute(1800410222, """
    |DELETE FROM TLREntity
    |WHERE serialNumber == ?
    |    OR acquirer == ?
    """.trimMargin(), 2) {
      // Both parameters are non-null here, so a plain == comparison is used with no ISNULL branch.
      bindString(0, serialNumber)
      bindLong(1, acquirer)
    }
    notifyQueries(1800410222) { emit ->
      emit("TLREntity")
    }
  }

  /**
   * Holds the serial number so that execute can build the filter each time the query is run or
   * re-run after a notification.
   */
  private inner class HasAnyQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table key that every write in this class signals, which is what turns this
     * into a live query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * Returns true when at least one row passes the shared serial-number filter; with a null
     * serial number this is true whenever the table is not empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS (
    |    SELECT *
    |    FROM TLREntity
    |    WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
    |)
    """.trimMargin(), mapper, 2) {
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }

    /**
     * Label that identifies this query in logs and debugging output.
     */
    override fun toString(): String = "Tlr.sq:hasAny"
  }

  /**
   * Backs both selectAll overloads; the row mapper is fixed at construction, and the serial number
   * is read again on every execute.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * SELECT * returns columns in table order, and the cursor indices in selectAll depend on that
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM TLREntity
    |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
    """.trimMargin(), mapper, 2) {
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }

    override fun toString(): String = "Tlr.sq:selectAll"
  }

  /**
   * Backs both sellerIndexFor overloads and re-runs the maximum whenever "TLREntity" is signalled.
   */
  private inner class SellerIndexForQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TLREntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TLREntity", listener = listener)
    }

    /**
     * Returns the largest acquirer among the matching rows; for acquirer values 1, 2 and 5 the
     * result is 5.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MAX(acquirer) AS `index`
    |FROM TLREntity
    |WHERE (? ISNULL OR serialNumber ${ if (serialNumber == null) "IS" else "==" } ?)
    """.trimMargin(), mapper, 2) {
          // As in the other filters, the first binding decides whether every row matches and the
          // second supplies the value to compare against.
          bindString(0, serialNumber)
          bindString(1, serialNumber)
        }

    override fun toString(): String = "Tlr.sq:sellerIndexFor"
  }
}
