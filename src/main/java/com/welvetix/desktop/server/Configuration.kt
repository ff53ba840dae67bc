/*
 * Caches stored settings read from a database access object and exposes them as nullable
 * properties. The database access falls back to the shared ServerControl.db on first read unless
 * it was assigned beforehand. The stored configuration is fetched on the first read of any
 * setting. Each setter writes to the database and then re-reads the whole configuration, so later
 * reads see the new value. Empty strings become null on both read and write.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.db.ServerDatabaseAccess
import com.welvetix.desktop.server.db.storage.Configuration as StoredConfigs

/**
 * Reference point for all configurable settings.
 *
 * Getters return null whenever a value is not set or is empty,
 * so it's fine to access them whenever the configuration is not set.
 */
object Configuration {
    private var _serverDbAccess: ServerDatabaseAccess? = null

    /**
     * Assigning this does not clear _configs, so settings already pulled stay in place until a
     * setter runs pullConfigs again.
     */
    var serverDbAccess: ServerDatabaseAccess
        get() = _serverDbAccess ?: ServerControl.db.also { _serverDbAccess = it }
        set(value) { _serverDbAccess = value }

    private var _configs: StoredConfigs? = null

    /**
     * If pullConfigs leaves _configs null, the getter returns null and the next read fetches
     * again.
     */
    private val configs get() =
        _configs ?: run { pullConfigs(); _configs }

    private fun pullConfigs() {
        _configs = serverDbAccess.getConfiguration()
    }

    var webSocketEndpointHost
        get() = configs?.endpointWsHost?.ifEmpty { null }
        set(value) {
            serverDbAccess.setEndpointWsHost(value?.ifEmpty { null })
            // Re-reading after the write keeps the cached configuration in step with the database.
            pullConfigs()
        }

    var lambdaEndpoint
        get() = configs?.endpointLambda?.ifEmpty { null }
        set(value) {
            serverDbAccess.setEndpointLambda(value?.ifEmpty { null })
            pullConfigs()
        }

    var asyncConfirmationEndpoint
        get() = configs?.endpointAsyncConfirm?.ifEmpty { null }
        set(value) {
            serverDbAccess.setEndpointAsyncConfirm(value?.ifEmpty { null })
            pullConfigs()
        }

    var activityLogDispatchUrl
        get() = configs?.activityLogDispatchUrl?.ifEmpty { null }
        set(value) {
            serverDbAccess.setActivityLogDispatchUrl(value?.ifEmpty { null })
            pullConfigs()
        }
}
