/*
 * Wraps a SQLite-backed database opened on the given file name and forwards its statement to
 * callers.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Context

@Suppress("DEPRECATION")
internal class InternalDatabase(
    context: Context,
    name: String,
    configuration: DatabaseConfiguration,
    configurationService: ConfigurationService,
    logService: LogService,
) : Database {
    private val delegate = SqlitePaymentsDatabase(
        dbFileName = name
    )

    /**
     * Each read returns the delegate's single Statement, which was built once when the delegate
     * was created.
     */
    override val statement: Statement
        get() = delegate.statement
}
