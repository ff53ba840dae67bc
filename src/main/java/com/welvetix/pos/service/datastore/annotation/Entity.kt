/*
 * Marks a class as a stored record of the datastore; tableName names its table, and an empty
 * tableName means the table is named after the class.
 */
package com.welvetix.pos.service.datastore.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Entity(val tableName: String = "")
