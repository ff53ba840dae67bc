/*
 * Data handed to a dashboard confirmation callback: the owner name, the marketplace, seller and
 * terminal credentials with an access key, and a configuration command.
 */
package com.welvetix.pos.plugin

data class DashboardConfirmationResponse(
    val owner: Owner,
    val credentials: Credentials,
    val command: Command
) {
    data class Owner(
        val name: String
    )

    data class Credentials(
        val marketplace: String,
        val seller: String,
        val terminal: String,
        val accessKey: String
    )

    data class Command(
        val configuration: String
    )
}
