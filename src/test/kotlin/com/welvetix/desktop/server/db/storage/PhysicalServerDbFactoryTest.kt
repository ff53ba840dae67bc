/*
 * Builds an SQLite file by hand whose Configuration table already holds one row. It then opens the
 * file through PhysicalServerDbFactory.make and counts the rows, to check that opening did not add
 * a second one.
 */
package com.welvetix.desktop.server.db.storage

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals

class PhysicalServerDbFactoryTest {

    @Test
    fun `opening a file that already holds the configuration row keeps a single row`() {
        val file = Files.createTempFile(Path.of("."), "server", ".db")
        // use closes the driver, so make opens the file afresh.
        JdbcSqliteDriver("jdbc:sqlite:$file").use {
            it.execute(null, "CREATE TABLE Configuration (endpointWsHost TEXT)", 0)
            it.execute(null, "INSERT INTO Configuration VALUES ('wss://localhost:8443')", 0)
        }
        PhysicalServerDbFactory.make(file.toOkioPath())
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            val rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM Configuration")
            assertEquals(1, rows.getInt(1))
        }
        // The file is deleted only when the assertion passes; after a failure it remains in the
        // working folder.
        Files.delete(file)
    }
}
