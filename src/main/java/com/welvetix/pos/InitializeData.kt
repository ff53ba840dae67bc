/*
 * Holds optional credentials and endpoints, each filled through a builder lambda that constructs a
 * fresh object and replaces the previous one; unset fields stay as empty strings.
 */
package com.welvetix.pos

data class InitializeData(
    internal var credentials: Credentials? = null,
    internal var endpoints: Endpoints? = null
) {
    data class Credentials(
        var marketplace: String = "",
        var seller: String = "",
        var accessKey: String = ""
    )

    data class Endpoints(
        var lambdaEndpoint: String = "",
        var hostEndpoint: String = "",
        var asyncConfirmEndpoint: String = ""
    )

    /**
     * Fields set by an earlier call are discarded rather than merged.
     */
    fun credentials(loader: Credentials.() -> Unit) {
        credentials = Credentials().apply { loader() }
    }

    fun endpoints(loader: Endpoints.() -> Unit) {
        endpoints = Endpoints().apply { loader() }
    }
}
