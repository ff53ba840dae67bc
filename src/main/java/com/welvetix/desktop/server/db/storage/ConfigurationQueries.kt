/*
 * Runs the SQL for the Configuration table: one query reads the newest row, and four statements
 * each overwrite one column. Reads come back as a Query that maps cursor columns to values. Every
 * write notifies listeners on the Configuration table, so such queries can run again.
 */
package com.welvetix.desktop.server.db.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ConfigurationQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * Maps columns by position 0 to 3, so the table's column order must match the mapper's
     * parameter order; rowid DESC with LIMIT 1 picks the row with the highest rowid.
     */
    public fun <T : Any> retrieve(mapper: (
        endpointWsHost: String?,
        endpointLambda: String?,
        endpointAsyncConfirm: String?,
        activityLogDispatchUrl: String?,
    ) -> T): Query<T> = Query(-527477313, arrayOf("Configuration"), driver, "Configuration.sq", "retrieve",
            """
            |SELECT *
            |FROM Configuration
            |ORDER BY rowid DESC
            |LIMIT 1
            """.trimMargin()) { cursor ->
      mapper(
        cursor.getString(0),
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3)
      )
    }

    public fun retrieve(): Query<Configuration> = retrieve { endpointWsHost, endpointLambda,
        endpointAsyncConfirm, activityLogDispatchUrl ->
      Configuration(
        endpointWsHost, endpointLambda, endpointAsyncConfirm, activityLogDispatchUrl
      )
    }

    /**
     * The UPDATE has no WHERE clause, so it sets the column on every row and changes nothing when
     * the table is empty; a null argument is bound as SQL NULL.
     */
    public fun setEndpointWsHost(wsHost: String?) {
        driver.execute(1187713912, """UPDATE Configuration
          |SET endpointWsHost = ?""".trimMargin(), 1) {
      bindString(0, wsHost)
    }
        // Emitting the table name tells listeners on queries over Configuration, retrieve among
        // them, that their results may have changed.
        notifyQueries(1187713912){ emit ->
        emit("Configuration") }
    }


    public fun setEndpointLambda(lambda: String?) {
        driver.execute(857259163, """UPDATE Configuration
          |SET endpointLambda = ?""".trimMargin(), 1) {
      bindString(0, lambda)
    }
        notifyQueries(857259163){ emit ->
        emit("Configuration") }
    }


    public fun setEndpointAsyncConfirm(asyncConfirm: String?) {
        driver.execute(1323725432,
            """UPDATE Configuration
          |SET endpointAsyncConfirm = ?""".trimMargin(), 1) {
      bindString(0, asyncConfirm)
    }
        notifyQueries(1323725432){ emit ->
        emit("Configuration") }
    }


    public fun setActivityLogDispatchUrl(url: String?) {
        driver.execute(676404607, """UPDATE Configuration
          |SET activityLogDispatchUrl = ?""".trimMargin(), 1) {
      bindString(0, url)
    }
        notifyQueries(676404607){ emit ->
        emit("Configuration") }
    }

}
