/*
 * Each open call hands out a new transaction context that pairs the given database with the
 * configuration service held here.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database

internal class InternalTransactionService(private val configurationService: ConfigurationService) : TransactionService {

    override fun open(database: Database): TransactionContext {
        return TransactionContext(database, this.configurationService)
    }
}
