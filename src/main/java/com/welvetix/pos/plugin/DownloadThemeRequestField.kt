/*
 * Gives a request builder a downloadTheme flag, which the setter stores in the builder's fields
 * and the static getter reads from a Request.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface DownloadThemeRequestField<T> : Builder {
    companion object GETTER {
        const val REQUEST_FIELD__DOWNLOAD_THEME = "downloadTheme"

        @JvmStatic
        fun downloadTheme(request: Request): Boolean =
            request.opt(REQUEST_FIELD__DOWNLOAD_THEME, true)
    }

    fun downloadTheme(downloadTheme: Boolean): T {
        fields.put(REQUEST_FIELD__DOWNLOAD_THEME, downloadTheme)
        // The cast only holds when T is the implementing builder's own type; otherwise a chained
        // call fails later with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
