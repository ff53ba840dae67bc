/*
 * Moves payment terminal data between the app's entity classes and the SQLDelight query groups of
 * PaymentsDb. It covers table load records, LOP and DWK data, closed shifts, transactions and
 * unsuccessful transactions. On writes, Int fields are widened to Long. On reads they are narrowed
 * back with toInt, and stored dates pass through formatDateFromDb. Bulk inserts wrap their per-row
 * inserts in one database transaction. The class keeps no state besides paymentsDb, so calls need
 * no particular order; the cancel path only finds rows that an insert has stored earlier.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.datastore.storage.PaymentsDb
import com.welvetix.pos.service.datastore.storage.PosClosedShifts
import com.welvetix.pos.service.datastore.storage.PosTransaction
import com.welvetix.pos.service.datastore.storage.PosUnsuccessfulTransaction
import com.welvetix.pos.service.report.CancelledTransaction
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatDateToDb

/**
 * Implements Statement by forwarding each call to one query group of paymentsDb (tlr, lop, dwk,
 * closedShift, transaction or unsuccessfulTransaction) and converting the result rows.
 */
class SqlitePaymentsStatement(private val paymentsDb: PaymentsDb) : Statement {
    override fun hasTableLoad(serial: String): Boolean {
        // executeAsOne expects exactly one result row, here the single boolean the hasAny query
        // yields for this serial; zero or several rows make it throw instead of returning false.
        return paymentsDb.tlrQueries.hasAny(serial).executeAsOne()
    }

    /**
     * Inserts the whole list inside one SQLDelight transaction. If any insertSingle throws, the
     * rows already inserted in this call are rolled back, so a load is stored completely or not at
     * all. An empty list commits nothing.
     */
    override fun insertTableRecord(record: List<TLREntity>) {
        paymentsDb.tlrQueries.transaction {
            // Each storage row is built with id = 0 and the entity's own id is not copied. The
            // numeric fields are widened from Int to Long, which cannot lose value; the text
            // fields are passed through unchanged.
            record.forEach { e ->
                paymentsDb.tlrQueries.insertSingle(
                    com.welvetix.pos.service.datastore.storage.TLREntity(
                        id = 0,
                        position = e.position.toLong(),
                        bcSize = e.bcSize.toLong(),
                        tableId = e.tableId.toLong(),
                        acquirer = e.acquirer.toLong(),
                        registryId = e.registryId.toLong(),
                        aidSize = e.aidSize.toLong(),
                        aid = e.aid,
                        applicationType = e.applicationType.toLong(),
                        applicationAcqName = e.applicationAcqName,
                        emvApplicationPattern = e.emvApplicationPattern.toLong(),
                        applicationVersionNumber1 = e.applicationVersionNumber1,
                        applicationVersionNumber2 = e.applicationVersionNumber2,
                        applicationVersionNumber3 = e.applicationVersionNumber3,
                        terminalCountryCode = e.terminalCountryCode.toLong(),
                        transactionCurrencyCode = e.transactionCurrencyCode.toLong(),
                        transactionCurrencyExponent = e.transactionCurrencyExponent.toLong(),
                        merchantIdentifier = e.merchantIdentifier,
                        merchantCategoryCode = e.merchantCategoryCode,
                        terminalId = e.terminalId,
                        terminalCapabilities = e.terminalCapabilities,
                        additionalTerminalCapabilities = e.additionalTerminalCapabilities,
                        terminalType = e.terminalType.toLong(),
                        terminalActionCodeDefault = e.terminalActionCodeDefault,
                        terminalActionCodeDenial = e.terminalActionCodeDenial,
                        terminalActionCodeOnline = e.terminalActionCodeOnline,
                        terminalFloorLimit = e.terminalFloorLimit,
                        transactionCategoryCode = e.transactionCategoryCode,
                        contactlessAction = e.contactlessAction,
                        terminalHandlingCapacityForReferredAID = e.terminalHandlingCapacityForReferredAID.toLong(),
                        terminalReaderCtlsTransactionLimit = e.terminalReaderCtlsTransactionLimit,
                        terminalReaderCtlsTransactionFloorLimit = e.terminalReaderCtlsTransactionFloorLimit,
                        terminalReaderCVMRequiredLimit = e.terminalReaderCVMRequiredLimit,
                        payPassMagStripeApplicationVersionNumber = e.payPassMagStripeApplicationVersionNumber,
                        ctlsApplicationSelectionMethod = e.ctlsApplicationSelectionMethod.toLong(),
                        tDol = e.tDol,
                        dDol = e.dDol,
                        authorizationResponseCodes = e.authorizationResponseCodes,
                        terminalActionCodeCtlsDefault = e.terminalActionCodeCtlsDefault,
                        terminalActionCodeCtlsDenial = e.terminalActionCodeCtlsDenial,
                        terminalActionCodeCtlsOnline = e.terminalActionCodeCtlsOnline,
                        RequiredEmvFlags = e.requiredEmvFlags,
                        optionalEmvFlags = e.optionalEmvFlags,
                        serialNumber = e.serialNumber,
                        realAcquirer = e.realAcquirer.toLong()
                    )
                )
            }
        }
    }

    /**
     * Reads every table load row for the serial and narrows the Long columns back with toInt. A
     * value outside the Int range would keep only its low 32 bits. Unlike the write side, the
     * stored id is copied into the entity here.
     */
    override fun getTableRecord(serial: String): List<TLREntity>? {
        // ifEmpty turns an empty result into null before mapping, so callers get null rather than
        // an empty list when nothing is stored for the serial.
        return paymentsDb.tlrQueries.selectAll(serial).executeAsList().ifEmpty { null }?.map { e ->
            TLREntity(
                id = e.id.toInt(),
                position = e.position.toInt(),
                bcSize = e.bcSize.toInt(),
                tableId = e.tableId.toInt(),
                acquirer = e.acquirer.toInt(),
                registryId = e.registryId.toInt(),
                aidSize = e.aidSize.toInt(),
                aid = e.aid,
                applicationType = e.applicationType.toInt(),
                applicationAcqName = e.applicationAcqName,
                emvApplicationPattern = e.emvApplicationPattern.toInt(),
                applicationVersionNumber1 = e.applicationVersionNumber1,
                applicationVersionNumber2 = e.applicationVersionNumber2,
                applicationVersionNumber3 = e.applicationVersionNumber3,
                terminalCountryCode = e.terminalCountryCode.toInt(),
                transactionCurrencyCode = e.transactionCurrencyCode.toInt(),
                transactionCurrencyExponent = e.transactionCurrencyExponent.toInt(),
                merchantIdentifier = e.merchantIdentifier,
                merchantCategoryCode = e.merchantCategoryCode,
                terminalId = e.terminalId,
                terminalCapabilities = e.terminalCapabilities,
                additionalTerminalCapabilities = e.additionalTerminalCapabilities,
                terminalType = e.terminalType.toInt(),
                terminalActionCodeDefault = e.terminalActionCodeDefault,
                terminalActionCodeDenial = e.terminalActionCodeDenial,
                terminalActionCodeOnline = e.terminalActionCodeOnline,
                terminalFloorLimit = e.terminalFloorLimit,
                transactionCategoryCode = e.transactionCategoryCode,
                contactlessAction = e.contactlessAction,
                terminalHandlingCapacityForReferredAID = e.terminalHandlingCapacityForReferredAID.toInt(),
                terminalReaderCtlsTransactionLimit = e.terminalReaderCtlsTransactionLimit,
                terminalReaderCtlsTransactionFloorLimit = e.terminalReaderCtlsTransactionFloorLimit,
                terminalReaderCVMRequiredLimit = e.terminalReaderCVMRequiredLimit,
                payPassMagStripeApplicationVersionNumber = e.payPassMagStripeApplicationVersionNumber,
                ctlsApplicationSelectionMethod = e.ctlsApplicationSelectionMethod.toInt(),
                tDol = e.tDol,
                dDol = e.dDol,
                authorizationResponseCodes = e.authorizationResponseCodes,
                terminalActionCodeCtlsDefault = e.terminalActionCodeCtlsDefault,
                terminalActionCodeCtlsDenial = e.terminalActionCodeCtlsDenial,
                terminalActionCodeCtlsOnline = e.terminalActionCodeCtlsOnline,
                requiredEmvFlags = e.RequiredEmvFlags,
                optionalEmvFlags = e.optionalEmvFlags,
                serialNumber = e.serialNumber,
                realAcquirer = e.realAcquirer.toInt()
            )
        }
    }

    override fun resetTableLoad(serial: String, index: Int) {
        paymentsDb.tlrQueries.resetFor(serial, index.toLong())
    }

    /**
     * serial is nullable and is forwarded to removeAll as is. The same pattern appears in each
     * delete method below, and what a null serial matches is up to that query.
     */
    override fun deleteTableRecord(serial: String?) {
        paymentsDb.tlrQueries.removeAll(serial)
    }

    /**
     * Asks sellerIndexFor with a null terminal and reads the index column of the single row, if
     * one exists. Example: a stored index of 7 yields 7, a stored 0L yields null through takeIf,
     * and no row yields null before takeIf runs.
     */
    override fun lastTableIndexSaved(): Int? {
        // An index of 0 counts as no saved index
        return paymentsDb.tlrQueries.sellerIndexFor(null).executeAsOneOrNull()?.index?.takeIf { it != 0L }?.toInt()
    }

    /**
     * Same query as lastTableIndexSaved but for a given terminal, and without the zero check. A
     * stored 0 is returned as 0 here, not null.
     */
    override fun currentIndexSavedForTerminal(terminal: String): Int? {
        return paymentsDb.tlrQueries.sellerIndexFor(terminal).executeAsOneOrNull()?.index?.toInt()
    }

    override fun hasLopData(serial: String): Boolean {
        return paymentsDb.lopQueries.hasAny(serial).executeAsOne()
    }

    /**
     * Unlike the table load insert, the entity's own id is kept in the row, and the two length
     * fields are widened to Long.
     */
    override fun insertLopData(data: LOPEntity) {
        paymentsDb.lopQueries.insertOrReplaceSingle(
            com.welvetix.pos.service.datastore.storage.LOPEntity(
                id = data.id,
                creditProducts = data.creditProducts,
                creditProductsLength = data.creditProductsLength.toLong(),
                debitProducts = data.debitProducts,
                debitProductsLength = data.debitProductsLength.toLong()
            )
        )
    }

    /**
     * executeAsOneOrNull gives null when the serial has no LOP row and throws if the query returns
     * more than one row.
     */
    override fun getLopData(serial: String): LOPEntity? {
        return paymentsDb.lopQueries.selectSingle(serial).executeAsOneOrNull()?.let {
            LOPEntity(
                id = it.id,
                creditProducts = it.creditProducts,
                creditProductsLength = it.creditProductsLength,
                debitProducts = it.debitProducts,
                debitProductsLength = it.debitProductsLength
            )
        }
    }

    override fun deleteLopData(serial: String?) {
        paymentsDb.lopQueries.removeAll(serial)
    }

    override fun hasDwkData(serial: String): Boolean {
        return paymentsDb.dwkQueries.hasAny(serial).executeAsOne()
    }

    /**
     * Keeps the entity's id, and encryptionMode is the only field converted (Int to Long). The key
     * fields are copied unchanged.
     */
    override fun insertDwkData(data: DWKEntity) {
        paymentsDb.dwkQueries.insertOrReplaceSingle(
            com.welvetix.pos.service.datastore.storage.DWKEntity(
                id = data.id,
                encryptionMode = data.encryptionMode.toLong(),
                publicKey = data.publicKey,
                publicKeyExponent = data.publicKeyExponent
            )
        )
    }

    /**
     * Returns null when no DWK row matches the serial; otherwise encryptionMode is narrowed back
     * to Int.
     */
    override fun getDwkData(serial: String): DWKEntity? {
        return paymentsDb.dwkQueries.selectSingle(serial).executeAsOneOrNull()?.let {
            DWKEntity(
                id = it.id,
                encryptionMode = it.encryptionMode.toInt(),
                publicKey = it.publicKey,
                publicKeyExponent = it.publicKeyExponent
            )
        }
    }

    override fun deleteDwkData(serial: String?) {
        paymentsDb.dwkQueries.removeAll(serial)
    }

    /**
     * Null when no closed shift row exists; otherwise the closingDatetime column of the row the
     * query returns, not reformatted.
     */
    override fun retrieveLastShiftDateAndTime(): String? {
        return paymentsDb.closedShiftQueries.latestClosingDatetime().executeAsOneOrNull()?.closingDatetime
    }

    /**
     * Arguments reach selectAllTransactions in the order shiftId, serial, status, and shiftId is
     * widened to Long. Only the summary fields stored with a closed shift are filled. Everything
     * else in TransactionData, such as card number, receipts and ids, is null.
     */
    override fun retrieveTransactionsListByFilter(
        status: String,
        shiftId: Int,
        serial: String,
    ): List<TransactionData> {
        // installmentPayment is written as text by insertClosedShift, so toInt here is called on
        // that stored value.
        return paymentsDb.closedShiftQueries.selectAllTransactions(shiftId.toLong(), serial, status).executeAsList().map {
            TransactionData(
                value = it.value_?.toInt(),
                paymentType = it.paymentType?.toInt(),
                installments = it.installmentPayment?.toInt(),
                status = it.status,
                brand = it.brand,
                address = null,
                sellerName = null,
                acquiring = null,
                pan = null,
                autoCode = null,
                document = null,
                documentType = null,
                nsu = null,
                date = it.date?.formatDateFromDb(),
                hour = it.hour,
                cv = null,
                arqc = null,
                aid = null,
                customerReceipt = null,
                sellerReceipt = null,
                approvalMessage = null,
                aidLabel = null,
                transactionId = null,
                receiptId = null,
                pixId = null,
                cardFingerprint = null
            )
        }
    }

    /**
     * Uses the same seven-argument transactionQueries.selectAll as cancelTransactionOnDb. Here the
     * first two slots carry serial and status, and the last two carry the date-time range. The
     * middle three, which the cancel path fills with brand and value, are passed as null. Each row
     * goes through toTransactionData, so every column is mapped.
     */
    override fun retrieveTransactionsByStatus(
        initialDateTime: String,
        finalDateTime: String,
        status: String,
        serial: String
    ): List<TransactionData> {
        return paymentsDb.transactionQueries.selectAll(
            serial,
            status,
            null,
            null,
            null,
            initialDateTime,
            finalDateTime
        ).executeAsList().map { it.toTransactionData() }
    }

    /**
     * Null when the serial has no closed shift; the Long shiftId is narrowed to Int.
     */
    override fun retrieveLastShiftId(serial: String): Int? {
        return paymentsDb.closedShiftQueries.latestShiftId(serial).executeAsOneOrNull()?.shiftId?.toInt()
    }

    /**
     * Builds one string from the shift's date and time. Example: a row with date D and time
     * "14:05" gives formatDateFromDb(D) followed by a space and "14:05". When no row exists for
     * shiftId, the result is an empty string rather than null.
     */
    override fun retrieveShiftSummary(shiftId: Int): String {
        return paymentsDb.closedShiftQueries.closingDataAndTime(shiftId.toLong()).executeAsOneOrNull()?.let {
            "${it.date.formatDateFromDb()} ${it.time}"
        } ?: ""
    }

    /**
     * id is passed as 0, value and paymentType are widened to Long, and installmentPayment is
     * stored with toString. This differs from insertTransaction, which stores installments as
     * Long. The opening and closing date-time strings are stored as given.
     */
    override fun insertClosedShift(entity: ClosedShiftsEntity) {
        paymentsDb.closedShiftQueries.insertSingle(
            PosClosedShifts(
                id = 0L,
                value_ = entity.value?.toLong(), // Coluna value no DB é value_
                paymentType = entity.paymentType?.toLong(),
                installmentPayment = entity.installmentPayment?.toString(),
                brand = entity.brand,
                date = entity.date,
                hour = entity.hour,
                status = entity.status,
                shiftId = entity.shiftId?.toLong(),
                shiftClosingDateAndTime = entity.shiftClosingDateAndTime,
                shiftClosingFromDateAndTime = entity.shiftClosingFromDateAndTime,
                serialNumber = entity.serialNumber
            )
        )
    }

    /**
     * Calls insertClosedShift for each entity inside one transaction, so every row goes through
     * the same mapping. A failure on any row rolls back the whole list.
     */
    override fun insertClosedShiftList(entities: List<ClosedShiftsEntity>) {
        paymentsDb.closedShiftQueries.transaction {
            entities.forEach { insertClosedShift(it) }
        }
    }

    /**
     * Returns the stored closing date-time text directly, without the formatDateFromDb step that
     * retrieveShiftSummary applies; null when shiftId has no row.
     */
    override fun retrieveShiftDateAndTime(shiftId: Int): String? {
        return paymentsDb.closedShiftQueries.closingDatetime(shiftId.toLong()).executeAsOneOrNull()
    }

    /**
     * Same as retrieveShiftDateAndTime, but reads the opening value for the shift; null when no
     * row matches.
     */
    override fun retrieveShiftFromDateAndTime(shiftId: Int): String? {
        return paymentsDb.closedShiftQueries.openingDatetime(shiftId.toLong()).executeAsOneOrNull()
    }

    /**
     * Null when the query returns no row; the datetime string is returned as stored.
     */
    override fun retrieveFirstTransactionDateTime(): String? {
        return paymentsDb.transactionQueries.firstDatetime().executeAsOneOrNull()?.datetime
    }

    override fun pruneShifts() {
        paymentsDb.closedShiftQueries.prune()
    }

    /**
     * Null when the serial has no transaction; otherwise the row is fully mapped by
     * toTransactionData.
     */
    override fun retrieveLatestTransaction(serial: String): TransactionData? {
        return paymentsDb.transactionQueries.selectLatest(serialNumber = serial)
            .executeAsOneOrNull()
            ?.toTransactionData()
    }

    /**
     * Finds the stored row matching brand, value and date-time, marks it cancelled by id, and
     * returns it wrapped in CancelledTransaction. When no row matches, it returns
     * CancelledTransaction(false) without writing anything. executeAsOneOrNull throws if several
     * rows match.
     */
    override fun cancelTransactionOnDb(transactionData: TransactionData): CancelledTransaction {
        val transactionValue = transactionData.value?.toLong()
        // The datetime is only built when both date and hour are present. Example: date D and hour
        // "10:30" become formatDateToDb(D) + " 10:30". If either is null, the datetime is null and
        // is passed that way to the query.
        val transactionDatetime = transactionData.date?.let { d ->
            transactionData.hour?.let { h -> "${d.formatDateToDb()} $h" }
        }
        // transactionValue and transactionDatetime are each passed twice, into the two value slots
        // and the two date-time slots. The same value is given as both ends of each pair, while
        // serial and status are left null.
        val dbTransaction = paymentsDb.transactionQueries.selectAll(
            null,
            null,
            transactionData.brand,
            transactionValue,
            transactionValue,
            transactionDatetime,
            transactionDatetime
        )
            .executeAsOneOrNull()
            ?: return CancelledTransaction(false)
        // The cancel is applied by primary key only, using the id of the row found above, so no
        // other field is compared again here.
        paymentsDb.transactionQueries.cancelSingle(id = dbTransaction.id)

        // The returned data comes from dbTransaction as it was read by the query above, mapped
        // through toTransactionData.
        val updatedData = dbTransaction.toTransactionData()
        return CancelledTransaction(true, updatedData)
    }

    /**
     * Writes every field of the entity, with id = 0 and value, paymentType and installments
     * widened to Long. The canceledDate and canceledHour given on the entity are stored too,
     * though toTransactionData does not read them back.
     */
    override fun insertTransaction(transaction: TransactionEntity) {
        paymentsDb.transactionQueries.insertSingle(
            PosTransaction(
                id = 0L,
                value_ = transaction.value?.toLong(),
                paymentType = transaction.paymentType?.toLong(),
                installments = transaction.installments?.toLong(),
                documentType = transaction.documentType,
                brand = transaction.brand,
                acquiring = transaction.acquiring,
                pan = transaction.pan,
                auto = transaction.auto,
                address = transaction.address,
                document = transaction.document,
                nsu = transaction.nsu,
                sellerName = transaction.sellerName,
                date = transaction.date,
                hour = transaction.hour,
                cv = transaction.cv,
                arqc = transaction.arqc,
                aid = transaction.aid,
                status = transaction.status,
                customerReceipt = transaction.customerReceipt,
                sellerReceipt = transaction.sellerReceipt,
                approvalMessage = transaction.approvalMessage,
                aidLabel = transaction.aidLabel,
                transactionId = transaction.transactionId,
                serialNumber = transaction.serialNumber,
                canceledDate = transaction.canceledDate,
                canceledHour = transaction.canceledHour,
                receiptId = transaction.receiptId,
                pixId = transaction.pixId,
                cardFingerprint = transaction.cardFingerprint
            )
        )
    }

    /**
     * Wraps one insertTransaction call per entity in a single transaction, so a failing row rolls
     * back the rows before it in the same list.
     */
    override fun insertTransactionList(transactions: List<TransactionEntity>) {
        paymentsDb.transactionQueries.transaction {
            transactions.forEach { insertTransaction(it) }
        }
    }

    override fun pruneTransactions() {
        paymentsDb.transactionQueries.prune()
    }

    override fun deleteClosedShifts(serial: String?) {
        paymentsDb.closedShiftQueries.removeAll(serial)
    }

    override fun deleteTransactions(serial: String?) {
        paymentsDb.transactionQueries.removeAll(serial)
    }

    /**
     * Stored with id = 0; value, paymentType and installments are widened to Long, and date, hour,
     * status, cause and serial are copied as given.
     */
    override fun insertUnsuccessfulTransaction(transaction: UnsuccessfulTransactionEntity) {
        paymentsDb.unsuccessfulTransactionQueries.insert(
            PosUnsuccessfulTransaction(
                id = 0L,
                value_ = transaction.value?.toLong(),
                paymentType = transaction.paymentType?.toLong(),
                installments = transaction.installments?.toLong(),
                date = transaction.date,
                hour = transaction.hour,
                status = transaction.status,
                cause = transaction.cause,
                serialNumber = transaction.serialNumber
            )
        )
    }

    /**
     * Passes serial and the date-time range to the query by name, then narrows the numeric columns
     * to Int. The stored id is kept in the entity, and each date is converted with
     * formatDateFromDb.
     */
    override fun retrieveUnsuccessfulTransactions(
        initialDateTime: String,
        finalDateTime: String,
        serial: String
    ): List<UnsuccessfulTransactionEntity> {
        return paymentsDb.unsuccessfulTransactionQueries.selectAll(
            serialNumber = serial,
            from = initialDateTime,
            to = finalDateTime
        ).executeAsList()
            .map {
                UnsuccessfulTransactionEntity(
                    id = it.id.toInt(),
                    value = it.value_?.toInt(),
                    paymentType = it.paymentType?.toInt(),
                    installments = it.installments?.toInt(),
                    date = it.date?.formatDateFromDb(),
                    hour = it.hour,
                    status = it.status,
                    cause = it.cause,
                    serialNumber = it.serialNumber
                )
            }
    }

    override fun pruneUnsuccessfulTransactions() {
        paymentsDb.unsuccessfulTransactionQueries.prune()
    }

    override fun deleteUnsuccessfulTransactions(serial: String?) {
        paymentsDb.unsuccessfulTransactionQueries.removeAll(serial)
    }

    /**
     * Shared by retrieveTransactionsByStatus, retrieveLatestTransaction and cancelTransactionOnDb.
     * Columns keep their names except auto, which becomes autoCode. The row's id, serialNumber,
     * canceledDate and canceledHour are not carried into TransactionData.
     */
    private fun PosTransaction.toTransactionData() = TransactionData(
        value = this.value_?.toInt(),
        paymentType = this.paymentType?.toInt(),
        installments = this.installments?.toInt(),
        status = this.status,
        brand = this.brand,
        address = this.address,
        sellerName = this.sellerName,
        acquiring = this.acquiring,
        pan = this.pan,
        autoCode = this.auto,
        document = this.document,
        documentType = this.documentType,
        nsu = this.nsu,
        date = this.date?.formatDateFromDb(),
        hour = this.hour,
        cv = this.cv,
        arqc = this.arqc,
        aid = this.aid,
        customerReceipt = this.customerReceipt,
        sellerReceipt = this.sellerReceipt,
        approvalMessage = this.approvalMessage,
        aidLabel = this.aidLabel,
        transactionId = this.transactionId,
        receiptId = this.receiptId,
        pixId = this.pixId,
        cardFingerprint = this.cardFingerprint
    )
}
