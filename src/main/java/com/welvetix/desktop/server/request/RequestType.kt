/*
 * Lists the kinds of request, each with the keyword that names it and two flags marking it as a
 * command and as an activity.
 */
package com.welvetix.desktop.server.request

enum class RequestType(val keyword: String,
                       val command: Boolean = false,
                       val activity: Boolean = false) {
    /**
     * UNKNOWN, INVALID_REQUEST and BUSY_SERVER leave both flags at their false defaults.
     */
    UNKNOWN("unknownRequestType"),

    INITIALIZE("initialize", command = true),
    ACTIVATION("activation", command = true, activity = true),
    TABLE_LOAD("tableLoad", command = true, activity = true),
    PAYMENT("payment", command = true, activity = true),
    PIX("pix", command=true, activity = true),
    PINPAD("pinpad", command = true, activity = true),
    ZOOP_KEY("key", command = true, activity = true),
    VOID("void", command = true, activity = true),
    /**
     * Unlike VOID, VOID_SELECT and ABORT are commands that are not activities.
     */
    VOID_SELECT("voidTransaction", command = true, activity = false),
    SYSTEM_RESTORE("systemRestore", command = true, activity = true),
    WEBHOOK("webhook", command = true, activity = true),
    ABORT("abort", command = true, activity = false),

    INVALID_REQUEST("invalidRequest"),
    BUSY_SERVER("busy");

    /**
     * For example, "TABLELOAD" lowercases to "tableload" and matches TABLE_LOAD; if two keywords
     * differed only in case, the first one declared would win.
     */
    companion object {
        // Case-insensitive lookup; null when no entry matches
        fun fromKeyword(keyword: String) = keyword.lowercase().let { wanted ->
            entries.firstOrNull { it.keyword.lowercase() == wanted }
        }
    }
}
