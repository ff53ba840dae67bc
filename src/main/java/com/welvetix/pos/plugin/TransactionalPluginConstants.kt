package com.welvetix.pos.plugin

/**
 * A class containing all the Constants Associated with the TransactionalPlugin
 */
object TransactionalPluginConstants
