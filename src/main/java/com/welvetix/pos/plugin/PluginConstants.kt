/*
 * Shared string constants: a log category, route names and patterns, and capability identifiers.
 */
package com.welvetix.pos.plugin

object PluginConstants {
    const val LOG_CATEGORY = "ZoopFoundationPlugin"

    const val ROUTE__DASHBOARD_ACTIVATION = "ZoopFoundationPlugin/dashboard_activation"

    /**
     * These public routes are regular expressions: [\d\w]+ matches one or more word characters in
     * the middle segment, e.g. public/abc123/zoopKey.
     */
    const val ROUTE__KEY_VALIDATION = "public/[\\d\\w]+/zoopKey"
    const val ROUTE__API_SETTINGS = "public/[\\d\\w]+/apiSettings"
    const val ROUTE__CARD_DETECTION = "public/[\\d\\w]+/cardDetection"
    const val ROUTE__PUBLIC_DEVICE = "public/[\\d\\w]+/publicDevice"

    const val CAPABILITY_DEVELOPER_MODE = "ZOOP_STANDARD_CAPABILITY_DEVELOPER_MODE"
    const val CAPABILITY_PRIVILEGED_MODE = "ZOOP_STANDARD_CAPABILITY_PRIVILEGED_MODE"
    const val CAPABILITY_HOOK = "ZOOP_STANDARD_CAPABILITY_HOOK"
    const val CAPABILITY_EMULATOR = "ZOOP_STANDARD_CAPABILITY_EMULATOR"
}
