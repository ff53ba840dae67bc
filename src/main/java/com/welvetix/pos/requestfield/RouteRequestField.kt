/*
 * Lets a request builder record a navigation route and lets code holding the built Request read it
 * back. The setter writes into the inherited fields under one key, and the companion getter reads
 * that key, so both must keep using the same constant.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * This request field indicates a particular request 'route', or destination, within the POS
 * application.
 */
interface RouteRequestField<T> : Builder {

    /**
     * This defines a particular 'route' to be navigated to within the POS app.
     *
     * @param route  string value of the destination.
     * @return this request
     */
    @Suppress("UNCHECKED_CAST")
    fun route(route: String): T {
        fields[ROUTE_REQUEST_FIELD__ID] = route
        // The cast is unchecked, so T must be the implementing builder type or chained calls fail
        // at the caller.
        return this as T
    }

    companion object GETTER {
        /**
         * @param request
         * @return the currently set route value (if any) for navigating to specific POS page
         */
        @JvmStatic
        fun route(request: Request): String? {
            return request.opt(ROUTE_REQUEST_FIELD__ID, null)
        }

        private const val ROUTE_REQUEST_FIELD__ID = "route"
    }
}
