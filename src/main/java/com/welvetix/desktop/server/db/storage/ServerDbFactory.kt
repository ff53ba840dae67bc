/*
 * Entry point that forwards to PhysicalServerDbFactory to open a file-backed ServerDb.
 */
package com.welvetix.desktop.server.db.storage

import okio.Path

object ServerDbFactory {

    fun physical(
        dbFilePath: Path
    ): ServerDb {
        return PhysicalServerDbFactory.make(dbFilePath)
    }

}
