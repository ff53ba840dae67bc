/*
 * Holds the plugin's fixed names: its database name, log category, API version target, and route
 * paths, each prefixed with the log category.
 */
package com.welvetix.pos.desktop

object PluginConstants {

    /**
     * Uses DesktopPlugin's simple class name, or the same literal if the name is unavailable.
     */
    val DATABASE_NAME = DesktopPlugin::class.simpleName ?: "DesktopPlugin"

    const val LOG_CATEGORY = "DesktopPlugin"

    const val API_VERSION_TARGET = "1.0.+"

    const val ROUTE__PAY = "$LOG_CATEGORY/PAY"

    const val ROUTE__TABLE_LOAD = "$LOG_CATEGORY/TABLE_LOAD"

    const val ROUTE__VOID = "$LOG_CATEGORY/VOID"

    const val ROUTE__PIX = "$LOG_CATEGORY/PIX"

    const val ROUTE__PINPAD = "$LOG_CATEGORY/PINPAD"

    const val ROUTE__ZOOP_KEY = "$LOG_CATEGORY/ZOOP_KEY"
}
