/*
 * Gives callers the Statement they use to query and update stored data.
 */
package com.welvetix.pos.service.datastore

/** specify a database instance, exposing its statements */
interface Database {
    val statement: Statement
}
