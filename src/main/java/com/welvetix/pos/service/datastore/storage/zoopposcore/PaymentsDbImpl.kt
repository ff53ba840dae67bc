/*
 * Builds the payments database on one SQL driver and defines its schema. The class inherits
 * transaction support from TransacterImpl and exposes six query groups, all built on the same
 * driver. The nested Schema reports version 2 and creates all six tables on a new database.
 * migrate upgrades an older database in version steps, running each caller callback right after
 * the version it is tied to. migrateInternal holds the only defined step, which adds the
 * unsuccessful transaction table when the range crosses from version 1 to above 1.
 */
package com.welvetix.pos.service.datastore.storage.zoopposcore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.ClosedShiftQueries
import com.welvetix.pos.service.datastore.storage.DwkQueries
import com.welvetix.pos.service.datastore.storage.LopQueries
import com.welvetix.pos.service.datastore.storage.PaymentsDb
import com.welvetix.pos.service.datastore.storage.TlrQueries
import com.welvetix.pos.service.datastore.storage.TransactionQueries
import com.welvetix.pos.service.datastore.storage.UnsuccessfulTransactionQueries

/**
 * The driver given here is shared by the transacter and by every query object below.
 */
internal class PaymentsDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    PaymentsDb {
  /**
   * Each query object is created once, when the database object is constructed, and is kept for
   * its lifetime.
   */
  public override val closedShiftQueries: ClosedShiftQueries = ClosedShiftQueries(driver)

  public override val dwkQueries: DwkQueries = DwkQueries(driver)

  public override val lopQueries: LopQueries = LopQueries(driver)

  public override val tlrQueries: TlrQueries = TlrQueries(driver)

  public override val transactionQueries: TransactionQueries = TransactionQueries(driver)

  public override val unsuccessfulTransactionQueries: UnsuccessfulTransactionQueries =
      UnsuccessfulTransactionQueries(driver)

  /**
   * Schema is a singleton, so create and migrate hold no per-database state; each call works only
   * through the driver passed to it.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds the version 2 shape directly, so a new database needs no migration steps;
    // raising this number needs a matching step in migrateInternal.
    public override val version: Long
      get() = 2

    // Every statement uses IF NOT EXISTS, so a table that is already there is left as it is rather
    // than causing a failure; the null identifier and 0 mean no statement cache key and no bound
    // parameters.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Only id is required here; every other column defaults to null, so a row may carry just its
      // key.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS posClosedShifts (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installmentPayment TEXT DEFAULT NULL,
          |    brand TEXT DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    shiftId INTEGER DEFAULT NULL,
          |    shiftClosingDateAndTime TEXT DEFAULT NULL,
          |    shiftClosingFromDateAndTime TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // The CHECK rejects an empty id string, and all key fields are required.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS DWKEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    encryptionMode INTEGER NOT NULL,
          |    publicKey TEXT NOT NULL,
          |    publicKeyExponent TEXT NOT NULL,
          |    CONSTRAINT idNotEmpty CHECK (LENGTH(id) > 0)
          |)
          """.trimMargin(), 0)
      // The checks reject an empty id and negative length counts, so an insert with
      // creditProductsLength -1 fails.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS LOPEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    creditProducts TEXT NOT NULL,
          |    creditProductsLength INTEGER NOT NULL,
          |    debitProducts TEXT NOT NULL,
          |    debitProductsLength INTEGER NOT NULL,
          |    CONSTRAINT idNotEmpty CHECK (LENGTH(id) > 0),
          |    CONSTRAINT creditProductsLengthNotNegative CHECK (creditProductsLength >= 0),
          |    CONSTRAINT debitProductsLengthNotNegative CHECK (debitProductsLength >= 0)
          |)
          """.trimMargin(), 0)
      // Unlike the other tables, id has no NOT NULL here, while every remaining column is
      // required.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS TLREntity (
          |    id INTEGER PRIMARY KEY,
          |    position INTEGER NOT NULL,
          |    bcSize INTEGER NOT NULL,
          |    tableId INTEGER NOT NULL,
          |    acquirer INTEGER NOT NULL,
          |    registryId INTEGER NOT NULL,
          |    aidSize INTEGER NOT NULL,
          |    aid TEXT NOT NULL,
          |    applicationType INTEGER NOT NULL,
          |    applicationAcqName TEXT NOT NULL,
          |    emvApplicationPattern INTEGER NOT NULL,
          |    applicationVersionNumber1 TEXT NOT NULL,
          |    applicationVersionNumber2 TEXT NOT NULL,
          |    applicationVersionNumber3 TEXT NOT NULL,
          |    terminalCountryCode INTEGER NOT NULL,
          |    transactionCurrencyCode INTEGER NOT NULL,
          |    transactionCurrencyExponent INTEGER NOT NULL,
          |    merchantIdentifier TEXT NOT NULL,
          |    merchantCategoryCode TEXT NOT NULL,
          |    terminalId TEXT NOT NULL,
          |    terminalCapabilities TEXT NOT NULL,
          |    additionalTerminalCapabilities TEXT NOT NULL,
          |    terminalType INTEGER NOT NULL,
          |    terminalActionCodeDefault TEXT NOT NULL,
          |    terminalActionCodeDenial TEXT NOT NULL,
          |    terminalActionCodeOnline TEXT NOT NULL,
          |    terminalFloorLimit TEXT NOT NULL,
          |    transactionCategoryCode TEXT NOT NULL,
          |    contactlessAction TEXT NOT NULL,
          |    terminalHandlingCapacityForReferredAID INTEGER NOT NULL,
          |    terminalReaderCtlsTransactionLimit TEXT NOT NULL,
          |    terminalReaderCtlsTransactionFloorLimit TEXT NOT NULL,
          |    terminalReaderCVMRequiredLimit TEXT NOT NULL,
          |    payPassMagStripeApplicationVersionNumber TEXT NOT NULL,
          |    ctlsApplicationSelectionMethod INTEGER NOT NULL,
          |    tDol TEXT NOT NULL,
          |    dDol TEXT NOT NULL,
          |    authorizationResponseCodes TEXT NOT NULL,
          |    terminalActionCodeCtlsDefault TEXT NOT NULL,
          |    terminalActionCodeCtlsDenial TEXT NOT NULL,
          |    terminalActionCodeCtlsOnline TEXT NOT NULL,
          |    RequiredEmvFlags TEXT NOT NULL,
          |    optionalEmvFlags TEXT NOT NULL,
          |    serialNumber TEXT NOT NULL,
          |    realAcquirer INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Only id is required; all transaction details, receipts and identifiers are optional.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS posTransaction (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installments INTEGER DEFAULT NULL,
          |    documentType TEXT DEFAULT NULL,
          |    brand TEXT DEFAULT NULL,
          |    acquiring TEXT DEFAULT NULL,
          |    pan TEXT DEFAULT NULL,
          |    auto TEXT DEFAULT NULL,
          |    address TEXT DEFAULT NULL,
          |    document TEXT DEFAULT NULL,
          |    nsu TEXT DEFAULT NULL,
          |    sellerName TEXT DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    cv TEXT DEFAULT NULL,
          |    arqc TEXT DEFAULT NULL,
          |    aid TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    customerReceipt TEXT DEFAULT NULL,
          |    sellerReceipt TEXT DEFAULT NULL,
          |    approvalMessage TEXT DEFAULT NULL,
          |    aidLabel TEXT DEFAULT NULL,
          |    transactionId TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL,
          |    canceledDate TEXT DEFAULT NULL,
          |    canceledHour TEXT DEFAULT NULL,
          |    receiptId TEXT DEFAULT NULL,
          |    pixId TEXT DEFAULT NULL,
          |    cardFingerprint TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // This definition must stay identical to the one in migrateInternal, or new and upgraded
      // databases would differ.
      driver.execute(null,
          """
          |CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    value INTEGER DEFAULT NULL,
          |    paymentType INTEGER DEFAULT NULL,
          |    installments INTEGER DEFAULT NULL,
          |    date TEXT DEFAULT NULL,
          |    hour TEXT DEFAULT NULL,
          |    status TEXT DEFAULT NULL,
          |    cause TEXT DEFAULT NULL,
          |    serialNumber TEXT DEFAULT NULL
          |)
          """.trimMargin(), 0)
      // QueryResult.Unit reports a completed result with no value once all tables are in place.
      return QueryResult.Unit
    }

    // Example: oldVersion 1, newVersion 2, one callback with afterVersion 1: migrateInternal(1, 2)
    // creates the table, the callback runs, lastVersion becomes 2, and the final check 2 < 2 skips
    // the tail step; with no callbacks, only migrateInternal(1, 2) runs.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion is the version the database has reached after each step.
      var lastVersion = oldVersion
      // Keeps callbacks with afterVersion in [oldVersion, newVersion) and sorts them ascending, so
      // steps run in version order and callbacks outside the range are ignored; two callbacks with
      // the same afterVersion run one after the other with an empty step between them.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback sees the schema already at afterVersion + 1.
        callback.block(driver)
        // The next step starts where this callback left the database.
        lastVersion = callback.afterVersion + 1
      }
      // Covers the range left after the last callback, or the whole range when no callback
      // matched.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }

    // Applies every defined step that lies between the two versions; each step is chosen by range,
    // not by exact version.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Any start at or below 1 with an end above 1 runs the step, so (0, 2) runs it as well,
      // while (2, 2) does nothing.
      if (oldVersion <= 1 && newVersion > 1) {
        // IF NOT EXISTS means running this step on a database that already has the table does no
        // harm.
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    value INTEGER DEFAULT NULL,
            |    paymentType INTEGER DEFAULT NULL,
            |    installments INTEGER DEFAULT NULL,
            |    date TEXT DEFAULT NULL,
            |    hour TEXT DEFAULT NULL,
            |    status TEXT DEFAULT NULL,
            |    cause TEXT DEFAULT NULL,
            |    serialNumber TEXT DEFAULT NULL
            |)
            """.trimMargin(), 0)
      }
      // When no step matches, the method still returns a completed result.
      return QueryResult.Unit
    }
  }
}
