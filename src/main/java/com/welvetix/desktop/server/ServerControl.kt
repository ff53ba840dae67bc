/*
 * Holds process-wide server state: a fixed manufacturer, environment, log level and websocket
 * port, mutable credentials, and one database access object that is created on first use.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.db.ServerDatabaseAccess
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel

object ServerControl {
    const val manufacturer = "Acme"

    object Credentials {
        var marketplace: String? = null
        var seller: String? = null
        var activationId: String? = null
        var accessKey: String? = null

        /**
         * Sets all four credentials back to null.
         */
        fun reset() {
            marketplace = null
            seller = null
            activationId = null
            accessKey = null
        }
    }

    /** Determines which environment will the server connect to */
    val environment = Environment.Production

    /** Determines the depth of logging */
    val logLevel = LogLevel.Log

    object Websocket {
        const val port: UShort = 1337u
    }

    /**
     * The first read constructs the access object, and later reads share it; Configuration and
     * Main both use this instance.
     */
    val db: ServerDatabaseAccess by lazy { ServerDatabaseAccess() }

    /**
     * Completely wipes information stored in here.
     */
    fun reset() {
        // Only the credentials are cleared; the database access and the constants are left as they
        // are.
        Credentials.reset()
    }
}
