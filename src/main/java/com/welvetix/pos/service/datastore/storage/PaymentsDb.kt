/*
 * Defines the SQLDelight database entry point for payments. Callers build it from a SqlDriver with
 * the companion invoke, and each query group is exposed as a property. Because it extends
 * Transacter, calls across these groups can run in one transaction.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.zoopposcore.newInstance
import com.welvetix.pos.service.datastore.storage.zoopposcore.schema

import kotlin.Unit

interface PaymentsDb : Transacter {
    val closedShiftQueries: ClosedShiftQueries
    val dwkQueries: DwkQueries
    val lopQueries: LopQueries
    val tlrQueries: TlrQueries
    val transactionQueries: TransactionQueries
    val unsuccessfulTransactionQueries: UnsuccessfulTransactionQueries

    companion object {
        /**
         * Hand this schema to a driver so it can create or migrate tables before the database is
         * used.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = PaymentsDb::class.schema

        operator fun invoke(driver: SqlDriver): PaymentsDb =
            PaymentsDb::class.newInstance(driver)
    }
}
