package com.welvetix.pos.service.datastore

import kotlin.reflect.KClass

/** to change some default configuration, database will work even without specify any configuration */
data class DatabaseConfiguration(
    val version: Int = 6,
    val entities: MutableSet<KClass<*>> = mutableSetOf()
)
