/*
 * Wraps the server's SQLDelight database in methods that store, read and clear the latest access
 * key, and that update or read the endpoint configuration. Each method goes through the db
 * property, which opens the database file in the data directory on first use and then reuses it.
 * Every call catches any exception, prints a message and returns false or null instead of
 * throwing, so callers must check the result.
 */
package com.welvetix.desktop.server.db

import com.welvetix.desktop.server.Paths
import com.welvetix.desktop.server.db.storage.Configuration
import com.welvetix.desktop.server.db.storage.ServerDb
import com.welvetix.desktop.server.db.storage.ServerDbFactory

class ServerDatabaseAccess {
    /**
     * Null until the first db read or an explicit assignment; after that it holds the one instance
     * that all methods share.
     */
    private var _db: ServerDb? = null

    // Opens the on-disk database on first access unless one was set explicitly.
    var db: ServerDb
        get() = _db ?: ServerDbFactory.physical(
            Paths.dataDirectory.resolve("pinpad-server.db")
        ).also { _db = it }
        set(value) {
            // Replaces the cached instance, so later calls use it; if this runs before the first
            // read, the database file is never opened.
            _db = value
        }

    /**
     * Returns true once store finishes without throwing; false means the key was not saved.
     */
    fun setLatestAccessKey(key: String?): Boolean {
        return try {
            db.latestCredentialQueries.store(key)
            true
        } catch (ex: Exception) {
            val message = "Failed to set or update the latest used access key. Reason: ${ex.message}"
            println(message)
            false
        }
    }

    fun getLatestAccessKey(): String? =
        try {
            // executeAsOneOrNull gives null when no row exists and throws if more than one does;
            // the catch turns that failure into null too.
            db.latestCredentialQueries.retrieve().executeAsOneOrNull()?.accessKey
        } catch (ex: Exception) {
            val message = "Failed to retrieve the latest used access key. Reason: ${ex.message}"
            println(message)
            null
        }

    fun removeLatestAccessKey(): Boolean =
        try {
            db.latestCredentialQueries.remove()
            true
        } catch (ex: Exception) {
            val message = "Failed to remove the latest used access key. Reason: ${ex.message}"
            println(message)
            false
        }

    fun setEndpointWsHost(host: String?): Boolean {
        return try {
            // Returns true even when the table has no row, because the UPDATE then changes
            // nothing.
            db.configurationQueries.setEndpointWsHost(host)
            true
        } catch (ex: Exception) {
            println("Failed to set the host for the websocket endpoint. Reason: ${ex.message}")
            false
        }
    }

    fun setEndpointLambda(endpoint: String?): Boolean {
        return try {
            db.configurationQueries.setEndpointLambda(endpoint)
            true
        } catch (ex: Exception) {
            println("Failed to set the lambda endpoint. Reason: ${ex.message}")
            false
        }
    }

    fun setEndpointAsyncConfirm(endpoint: String?): Boolean {
        return try {
            db.configurationQueries.setEndpointAsyncConfirm(endpoint)
            true
        } catch (ex: Exception) {
            println("Failed to set the endpoint for the asynchronous confirmation. Reason: ${ex.message}")
            false
        }
    }

    fun setActivityLogDispatchUrl(url: String?): Boolean {
        return try {
            db.configurationQueries.setActivityLogDispatchUrl(url)
            true
        } catch (ex: Exception) {
            println("Failed to set the dispatch URL for the activity logs webhook. Reason: ${ex.message}")
            false
        }
    }

    fun getConfiguration(): Configuration? =
        try {
            // The query ends in LIMIT 1, so executeAsOne can fail only on an empty table; that
            // case lands in the catch and returns null.
            db.configurationQueries.retrieve().executeAsOne()
        } catch (ex: Exception) {
            println("Failed to retrieve the server's settings. Reason: ${ex.message}")
            null
        }

}
