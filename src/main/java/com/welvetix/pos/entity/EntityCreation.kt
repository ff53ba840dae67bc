/*
 * Holds the SQL statements that create the tables behind the pos entities, one string per table.
 * Each uses CREATE TABLE IF NOT EXISTS, so running it again on an existing database changes
 * nothing, even when a column list here has since changed. Column names line up with entity
 * properties, such as ClosedShiftsEntity for posClosedShifts and DWKEntity for the DWKEntity
 * table. Renaming a property without updating its string leaves the two out of step.
 */
package com.welvetix.pos.entity

/**
 * Only constants live here; nothing in this object runs the statements, so callers decide when and
 * in what order the tables are created.
 */
object EntityCreation {
    @JvmField
    val DWK = "CREATE TABLE IF NOT EXISTS DWKEntity (" +
            "id TEXT PRIMARY KEY NOT NULL, " +
            "encryptionMode INTEGER NOT NULL, " +
            "publicKey TEXT NOT NULL, " +
            "publicKeyExponent TEXT NOT NULL);"

    /**
     * The id is TEXT rather than an autoincrement integer, so the caller supplies the key. Each
     * product string is stored next to a separate length column, and the schema does not check
     * that the two agree.
     */
    @JvmField
    val LOP = "CREATE TABLE IF NOT EXISTS LOPEntity (" +
            "id TEXT PRIMARY KEY NOT NULL, " +
            "creditProducts TEXT NOT NULL, " +
            "creditProductsLength INTEGER NOT NULL, " +
            "debitProducts TEXT NOT NULL, " +
            "debitProductsLength INTEGER NOT NULL);"

    /**
     * Only id may be omitted, because SQLite assigns it on insert. Every other column is NOT NULL
     * with no default, so an insert missing any one of them fails with a constraint error instead
     * of storing a partial record.
     */
    @JvmField
    val TLR = "CREATE TABLE IF NOT EXISTS TLREntity (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "position INTEGER NOT NULL, " +
            "bcSize INTEGER NOT NULL, " +
            "tableId INTEGER NOT NULL, " +
            "acquirer INTEGER NOT NULL, " +
            "registryId INTEGER NOT NULL, " +
            "aidSize INTEGER NOT NULL, " +
            "aid TEXT NOT NULL, " +
            "applicationType INTEGER NOT NULL, " +
            "applicationAcqName TEXT NOT NULL, " +
            "emvApplicationPattern INTEGER NOT NULL, " +
            "applicationVersionNumber1 TEXT NOT NULL, " +
            "applicationVersionNumber2 TEXT NOT NULL, " +
            "applicationVersionNumber3 TEXT NOT NULL, " +
            "terminalCountryCode INTEGER NOT NULL, " +
            "transactionCurrencyCode INTEGER NOT NULL, " +
            "transactionCurrencyExponent INTEGER NOT NULL, " +
            "merchantIdentifier TEXT NOT NULL, " +
            "merchantCategoryCode TEXT NOT NULL, " +
            "terminalId TEXT NOT NULL, " +
            "terminalCapabilities TEXT NOT NULL, " +
            "additionalTerminalCapabilities TEXT NOT NULL, " +
            "terminalType INTEGER NOT NULL, " +
            "terminalActionCodeDefault TEXT NOT NULL, " +
            "terminalActionCodeDenial TEXT NOT NULL, " +
            "terminalActionCodeOnline TEXT NOT NULL, " +
            "terminalFloorLimit TEXT NOT NULL, " +
            "transactionCategoryCode TEXT NOT NULL, " +
            "contactlessAction TEXT NOT NULL, " +
            "terminalHandlingCapacityForReferredAID INTEGER NOT NULL, " +
            "terminalReaderCtlsTransactionLimit TEXT NOT NULL, " +
            "terminalReaderCtlsTransactionFloorLimit TEXT NOT NULL, " +
            "terminalReaderCVMRequiredLimit TEXT NOT NULL, " +
            "payPassMagStripeApplicationVersionNumber TEXT NOT NULL, " +
            "ctlsApplicationSelectionMethod INTEGER NOT NULL, " +
            "tDol TEXT NOT NULL, " +
            "dDol TEXT NOT NULL, " +
            "authorizationResponseCodes TEXT NOT NULL, " +
            "terminalActionCodeCtlsDefault TEXT NOT NULL, " +
            "terminalActionCodeCtlsDenial TEXT NOT NULL, " +
            "terminalActionCodeCtlsOnline TEXT NOT NULL, " +
            "RequiredEmvFlags TEXT NOT NULL, " +
            "optionalEmvFlags TEXT NOT NULL, " +
            "serialNumber TEXT NOT NULL, " +
            "realAcquirer INTEGER NOT NULL);"

    /**
     * AUTOINCREMENT means SQLite never reuses an id: with rows 1, 2 and 3, deleting 3 and
     * inserting again yields 4, not 3. Every other column defaults to NULL, so a row can be saved
     * before receipt, cancellation or pixId values are known.
     */
    @JvmField
    val TRANSACTION = "CREATE TABLE IF NOT EXISTS posTransaction (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL," +
            " value INTEGER DEFAULT NULL," +
            " paymentType INTEGER DEFAULT NULL," +
            " installments INTEGER DEFAULT NULL," +
            " documentType TEXT DEFAULT NULL," +
            " brand TEXT DEFAULT NULL," +
            " acquiring TEXT DEFAULT NULL," +
            " pan TEXT DEFAULT NULL," +
            " auto TEXT DEFAULT NULL," +
            " address TEXT DEFAULT NULL," +
            " document TEXT DEFAULT NULL," +
            " nsu TEXT DEFAULT NULL," +
            " sellerName TEXT DEFAULT NULL," +
            " date TEXT DEFAULT NULL," +
            " hour TEXT DEFAULT NULL," +
            " cv TEXT DEFAULT NULL," +
            " arqc TEXT DEFAULT NULL," +
            " aid TEXT DEFAULT NULL," +
            " status TEXT DEFAULT NULL," +
            " customerReceipt TEXT DEFAULT NULL," +
            " sellerReceipt TEXT DEFAULT NULL," +
            " approvalMessage TEXT DEFAULT NULL," +
            " aidLabel TEXT DEFAULT NULL," +
            " transactionId TEXT DEFAULT NULL," +
            " serialNumber TEXT DEFAULT NULL," +
            " canceledDate TEXT DEFAULT NULL," +
            " canceledHour TEXT DEFAULT NULL," +
            " receiptId TEXT DEFAULT NULL," +
            " pixId TEXT DEFAULT NULL," +
            " cardFingerprint TEXT DEFAULT NULL);"

    /**
     * Same shape as posTransaction: inserting with a null id, as ClosedShiftsEntity does by
     * default, lets SQLite pick the next key. shiftId is a plain integer with no foreign key, so
     * nothing here ties these rows to another table.
     */
    @JvmField
    val CLOSED_SHIFTS = "CREATE TABLE IF NOT EXISTS posClosedShifts (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL," +
            " value INTEGER DEFAULT NULL," +
            " paymentType INTEGER DEFAULT NULL," +
            " installmentPayment DEFAULT NULL," +
            " brand TEXT DEFAULT NULL," +
            " date TEXT DEFAULT NULL," +
            " hour TEXT DEFAULT NULL," +
            " status TEXT DEFAULT NULL," +
            " shiftId INTEGER DEFAULT NULL," +
            " shiftClosingDateAndTime TEXT DEFAULT NULL," +
            " shiftClosingFromDateAndTime TEXT DEFAULT NULL," +
            " serialNumber TEXT DEFAULT NULL);"

    /**
     * Rows carry a cause text alongside amount, payment and timing fields, and every non-key
     * column defaults to NULL.
     */
    @JvmField
    val UNSUCCESSFUL_TRANSACTION = "CREATE TABLE IF NOT EXISTS posUnsuccessfulTransaction (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL," +
            " value INTEGER DEFAULT NULL," +
            " paymentType INTEGER DEFAULT NULL," +
            " installments INTEGER DEFAULT NULL," +
            " date TEXT DEFAULT NULL," +
            " hour TEXT DEFAULT NULL," +
            "status TEXT DEFAULT NULL," +
            " cause TEXT DEFAULT NULL," +
            " serialNumber TEXT DEFAULT NULL);"
}
