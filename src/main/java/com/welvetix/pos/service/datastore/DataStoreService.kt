package com.welvetix.pos.service.datastore

import com.welvetix.pos.service.Service

/**
 * Define a service to control a data store
 */
interface DataStoreService : Service {
    /** Create a database instance */
    fun createDatabase(
        name: String,
        databaseConfiguration: DatabaseConfiguration.() -> Unit,
    ): Database
}
