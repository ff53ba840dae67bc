/*
 * Carries the message text of a table load result as a Response.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.type.Response

data class TableLoadResponse(
    val message: String
): Response
