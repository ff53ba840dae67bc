/*
 * Wraps one database together with the configuration service, so callers can cancel a transaction
 * for the current session's terminal, prune stored transactions and shifts, or reset a table load
 * entry.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.report.cancelTransactionOnDb

/**
 * Provides API to interact with database
 */
class TransactionContext(
    private val database: Database,
    private val configurationService: ConfigurationService
) {

    fun cancelTransaction(transactionData: TransactionData): TransactionData {
        val terminal = configurationService.session.terminal
        val updatedData = cancelTransactionOnDb(database, transactionData, terminal)?.transactionData

        // When the cancel call yields null, the unchanged input is returned, so callers always get
        // transaction data back.
        return updatedData ?: transactionData
    }

    fun pruneTransactionRecords() {
        database.statement.pruneTransactions()
        database.statement.pruneShifts()
    }

    fun deleteTableLoad(serialNumber: String, index: Int) {
        database.statement.resetTableLoad(serialNumber, index)
    }
}
