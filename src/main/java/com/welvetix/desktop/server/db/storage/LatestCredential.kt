/*
 * Holds a single access key, which may be null.
 */
package com.welvetix.desktop.server.db.storage

data class LatestCredential(
    val accessKey: String?
)
