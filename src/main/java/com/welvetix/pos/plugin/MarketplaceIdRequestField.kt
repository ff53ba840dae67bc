/*
 * Gives a request builder a marketplaceId string, which the setter stores in the builder's fields
 * and the static getter reads from a Request.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface MarketplaceIdRequestField<T> : Builder {
    companion object GETTER {
        const val REQUEST_FIELD__MARKETPLACE_ID = "marketplaceId"

        @JvmStatic
        fun marketplaceId(request: Request): String =
            request.opt(REQUEST_FIELD__MARKETPLACE_ID, "")
    }

    fun marketplaceId(marketplaceId: String): T {
        fields.put(REQUEST_FIELD__MARKETPLACE_ID, marketplaceId)
        // The cast only holds when T is the implementing builder's own type; otherwise a chained
        // call fails later with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
