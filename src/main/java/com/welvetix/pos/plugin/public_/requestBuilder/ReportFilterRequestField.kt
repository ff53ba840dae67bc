/*
 * Lets a builder store a report filter under a fixed key and lets code holding the built Request
 * read it back with that same key.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ReportFilterRequestField<T> : Builder {
    fun reportFilter(value: ReportFilter): T {
        fields[REPORT_FILTER_REQUEST_FIELD] = value
        return this as T
    }

    companion object GETTER {
        const val REPORT_FILTER_REQUEST_FIELD = "reportFilter"

        /**
         * JvmStatic makes this reader a static method on GETTER for Java callers.
         */
        @JvmStatic
        fun reportFilter(request: Request): ReportFilter? =
            request.opt(REPORT_FILTER_REQUEST_FIELD, null)
    }
}
