/*
 * Implements ZECService by building websocket EMV channels and wiring gateway objects to the
 * shared services. The two channel methods log the configured websocket URL, build a connection
 * request from it, and pass a fresh websocket client into InternalEMVChannel. The gateway methods
 * construct a gateway and then assign the configuration, log and transaction services as
 * properties, so callers receive a gateway that is already wired. Two private helpers rewrite
 * payment-initializer paths and base URLs according to the configured environment.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalEMVChannel
import com.welvetix.pos.service.zec.emv.InternalEMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalSmartEMVTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Environment
import kotlinx.serialization.Serializable

class InternalZECService(
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val platformService: PlatformService,
    private val logService: LogService?,
    private val transactionService: TransactionService,
) : ZECService {

    /**
     * Serializable request body holding an action, a value in d and a unique identifier; the
     * property names serve as the serial field names.
     */
    @Serializable
    data class ConfirmSuperChargeRequestBody(
        val action: String,
        val d: String,
        val uniqueIdentifier: String,
    )

    /**
     * Has the same shape as the confirm body, with a reason in place of d.
     */
    @Serializable
    data class RevertSuperChargeRequestBody(
        val action: String,
        val reason: String,
        val uniqueIdentifier: String,
    )

    override suspend fun openStandardEMVChannel(): EMVChannel {
        /**
         * logService is nullable, so the safe call skips logging when none was supplied; the tag
         * falls back to fixed text when the class has no simple name.
         */
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")
        /**
         * The standard channel connects to the configured websocket URL with /c appended.
         */
        val connectionRequest = networkService.makeRequestBuilder().baseUrl("${configurationService.zoopWebsocketUrl}/c").build()

        return InternalEMVChannel(
            client = networkService.makeWebsocketClient(),
            configurationService = configurationService,
            platformService = platformService,
            connectionRequest = connectionRequest,
        )
    }

    override fun openPOSEMVChannel(): EMVChannel {
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")
        // The POS path embeds the session's terminal, so a terminal value of 42 gives
        // <url>/pos/42; the session is read at call time.
        val connectionRequest = networkService.makeRequestBuilder()
            .baseUrl("${configurationService.zoopWebsocketUrl}/pos/${configurationService.session.terminal}").build()

        return InternalEMVChannel(
            client = networkService.makeWebsocketClient(),
            configurationService = configurationService,
            platformService = platformService,
            connectionRequest = connectionRequest,
        )
    }

    override fun connectGateway(channel: EMVChannel, terminal: Terminal, database: Database): EMVTerminalGateway {
        return InternalEMVTerminalGateway(
            channel = channel,
            terminal = terminal,
            database = database
        ).also {
            // These services are assigned after construction rather than passed in, and they are
            // set before the gateway is returned.
            it.configurationService = configurationService
            it.logService = logService
            it.transactionService = transactionService
        }
    }

    override fun connectSmartGateway(
        channelFactory: () -> EMVChannel,
        terminalFactory: () -> Terminal,
        database: Database,
    ): EMVSmartTerminalGateway {
        // The smart gateway receives factories instead of a channel and terminal, plus a reference
        // to this service.
        val gateway = InternalSmartEMVTerminalGateway(
            zecService = this,
            useSmartChannel = channelFactory,
            useTerminal = terminalFactory,
            platformService = platformService,
            database = database
        )

        gateway.logService = logService
        gateway.configurationService = configurationService
        gateway.transactionService = transactionService

        return gateway
    }

    // In production, payment initializer paths are mapped to their preprod routes.
    private fun paymentInitNoDNSPath(path: String) =
        if (configurationService.environment != Environment.Production) {
            path
        } else {
            // A path such as paymentsInitializer/banks becomes preprod/banks, and any other path
            // is returned unchanged.
            when (path) {
                "paymentsInitializer/consent" -> "preprod/consent"
                "paymentsInitializer/banks" -> "preprod/banks"
                "paymentsInitializer/payments" -> "preprod/payments"
                else -> path
            }
        }

    // In production, the given base URL is replaced by a fixed gateway host.
    private fun paymentInitNoDNSBaseUrl(baseUrl: String) =
        if (configurationService.environment != Environment.Production) {
            // Outside production, the caller's base URL is used as given.
            baseUrl
        } else {
            "https://payments-gateway.example"
        }

}
