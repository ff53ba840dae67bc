/*
 * Opens a SQLite file through SQLDelight's JDBC driver and exposes one Statement built over the
 * generated PaymentsDb.
 */
package com.welvetix.pos.service.datastore

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.welvetix.pos.service.datastore.storage.PaymentsDb

internal class SqlitePaymentsDatabase(
    dbFileName: String
): Database {

    /**
     * A relative file name in this JDBC URL resolves against the process's working directory.
     */
    private val driver: SqlDriver = JdbcSqliteDriver(
        "jdbc:sqlite:$dbFileName",
        schema = PaymentsDb.Schema
    )

    // Create db instance
    private val db = PaymentsDb(driver)

    override val statement: Statement = SqlitePaymentsStatement(db)
}
