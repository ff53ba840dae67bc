/*
 * Query holder for the Setting table of PreferencesDb, written by hand on the SQLDelight runtime
 * in place of generated code. It shares the database's driver so its statements join the
 * database's transactions; the table itself comes from PreferencesDbImpl.Schema.create. No caller
 * runs a setting query yet, so it declares none.
 */
package com.welvetix.pos.service.preferences.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class SettingQueries(
    driver: SqlDriver
) : TransacterImpl(driver)
