/*
 * Declares the single entry point that opens a transaction context over a given database.
 */
package com.welvetix.pos.service.transactionservice

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database

/**
 * Service intended to work with the database
 */
interface TransactionService : Service {
    fun open(database: Database): TransactionContext
}
