/*
 * Marks the property of an Entity that holds the record's primary key.
 */
package com.welvetix.pos.service.datastore.annotation

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Id
