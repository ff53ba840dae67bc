/*
 * Supplies an HttpRequest through get, and implementations decide how that request is built.
 */
package com.welvetix.desktop.server.update

import com.welvetix.desktop.server.network.http.HttpRequest

interface NewerVersionRequestProvider {

    fun get(): HttpRequest
}
