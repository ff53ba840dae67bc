/*
 * Declares the database handle for preferences: its setting queries, plus transactions inherited
 * from Transacter. The companion's Schema and invoke both delegate to the extension functions in
 * zoopposcore, which supply PreferencesDbImpl.
 */
package com.welvetix.pos.service.preferences.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.pos.service.preferences.storage.zoopposcore.getSchema
import com.welvetix.pos.service.preferences.storage.zoopposcore.newInstance

interface PreferencesDb: Transacter {
    val settingQueries: SettingQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = PreferencesDb::class.getSchema()

        /**
         * Allows PreferencesDb(driver). The Setting table only comes from Schema.create, so that
         * must have run on the driver first.
         */
        operator fun invoke(driver: SqlDriver): PreferencesDb = PreferencesDb::class.newInstance(driver)
    }
}
