/*
 * Base for builders that collect named fields and wrap them in a Request.
 */
package com.welvetix.pos.type

abstract class RequestBuilderBase<T> : Builder {
    override val fields: MutableMap<String, Any> = mutableMapOf()
    /**
     * The builder's own mutable map is passed to the Request, so fields added after build also
     * appear in requests already built.
     */
    fun build() = Request(fields)
}
