/*
 * Creates databases for the service layer: each call builds a fresh InternalDatabase from a
 * normalized file name, a default configuration with the caller's block applied, and the injected
 * context and services.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Context

internal class InternalDataStoreService(
    private val context: Context,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
) : DataStoreService {
    override fun createDatabase(
        name: String,
        databaseConfiguration: DatabaseConfiguration.() -> Unit
    ): Database {
        // The last ".db" and any text after it are dropped and ".db" is then appended, so
        // "payments" and "payments.db" both become "payments.db".
        return InternalDatabase(
            context = context,
            name = "${name.substringBeforeLast(".db")}.db",
            configuration = DatabaseConfiguration().apply(databaseConfiguration),
            configurationService = configurationService,
            logService = logService
        )
    }
}
