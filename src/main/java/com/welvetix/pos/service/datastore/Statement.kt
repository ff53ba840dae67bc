/*
 * Declares every read and write the datastore offers, grouped by kind of data: TLR table records,
 * LOP and DWK data, closed shifts, transactions, and unsuccessful transactions. Most lookups are
 * scoped by a terminal serial, and shift and transaction times are passed and returned as strings.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.report.CancelledTransaction

interface Statement {
    fun hasTableLoad(serial: String): Boolean
    fun insertTableRecord(record: List<TLREntity>)
    /**
     * Both null and an empty list are possible results, so callers must handle both.
     */
    fun getTableRecord(serial: String): List<TLREntity>?
    fun resetTableLoad(serial: String, index: Int)
    /**
     * Implementations inherit this null default because overrides cannot redeclare defaults, so
     * callers may omit serial and the implementation decides what null selects.
     */
    fun deleteTableRecord(serial: String? = null)
    fun lastTableIndexSaved(): Int?
    fun currentIndexSavedForTerminal(terminal: String): Int?
    fun hasLopData(serial: String): Boolean
    fun insertLopData(data: LOPEntity)
    fun getLopData(serial: String): LOPEntity?
    fun deleteLopData(serial: String? = null)
    fun hasDwkData(serial: String): Boolean
    fun insertDwkData(data: DWKEntity)
    fun getDwkData(serial: String): DWKEntity?
    fun deleteDwkData(serial: String? = null)
    fun retrieveLastShiftDateAndTime(): String?
    fun retrieveTransactionsListByFilter(
        status: String,
        shiftId: Int,
        serial: String
    ): List<TransactionData>
    fun retrieveTransactionsByStatus(
        initialDateTime: String,
        finalDateTime: String,
        status: String,
        serial: String
    ): List<TransactionData>
    fun retrieveLastShiftId(serial: String): Int?
    fun retrieveShiftSummary(shiftId: Int): String
    fun insertClosedShift(entity: ClosedShiftsEntity)
    /**
     * Takes a whole list in one call, alongside the single-entity insertClosedShift above.
     */
    fun insertClosedShiftList(entities: List<ClosedShiftsEntity>)
    fun retrieveShiftDateAndTime(shiftId: Int): String?
    fun retrieveShiftFromDateAndTime(shiftId: Int): String?
    fun retrieveFirstTransactionDateTime(): String?
    fun pruneShifts()
    fun retrieveLatestTransaction(serial: String): TransactionData?
    fun cancelTransactionOnDb(transactionData: TransactionData): CancelledTransaction
    fun insertTransaction(transaction: TransactionEntity)
    fun insertTransactionList(transactions: List<TransactionEntity>)
    fun pruneTransactions()
    fun deleteClosedShifts(serial: String? = null)
    fun deleteTransactions(serial: String? = null)
    fun insertUnsuccessfulTransaction(transaction: UnsuccessfulTransactionEntity)
    fun retrieveUnsuccessfulTransactions(
        initialDateTime: String,
        finalDateTime: String,
        serial: String
    ): List<UnsuccessfulTransactionEntity>
    fun pruneUnsuccessfulTransactions()
    /**
     * Unlike the other delete methods, serial has no default here, so callers must pass it even
     * when it is null.
     */
    fun deleteUnsuccessfulTransactions(serial: String?)
}
