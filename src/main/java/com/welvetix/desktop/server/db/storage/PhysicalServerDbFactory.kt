/*
 * Opens a SQLite file over JDBC as a ServerDb, and passing the schema lets the driver create or
 * migrate its tables.
 */
package com.welvetix.desktop.server.db.storage

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import okio.Path

object PhysicalServerDbFactory {

    fun make(
        dbFilePath: Path
    ): ServerDb {
        val driver = JdbcSqliteDriver("jdbc:sqlite:$dbFilePath", schema = ServerDb.Schema)
        return ServerDb(driver)
    }


}
