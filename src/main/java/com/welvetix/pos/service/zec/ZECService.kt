/*
 * Declares the suspending client contract for ZEC, grouped by solution: tap-on-phone terminal
 * setup and transaction confirmation through either the Symbiotic or the MyPinPad provider, smart
 * POS activation tokens and themes, the PaymentIO bank list, consent and payment flow,
 * asynchronous scr replies, SMS and events. EMV access takes two steps. First, a channel is
 * obtained from openPOSEMVChannel or openStandardEMVChannel. That channel is then passed with a
 * Terminal and a Database to connectGateway. connectSmartGateway differs because it takes
 * factories instead of an opened channel. For PaymentIO, paymentInitPay is meant to receive values
 * produced by a prior paymentInitStartPayment.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.terminal.Terminal

import kotlinx.serialization.Serializable

/**
 * Interface used to communicate with the underlying ZEC services.
 */
interface ZECService : Service {
    /* TapOnPhone MyPinPad solution */
    /**
     * Requests the creation of a new Terminal in the MyPinPad network
     */
    suspend fun createMyPinPadTerminal(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateMyPinPadTerminalResult?

    /**
     * Requests the creation of a new Symbiotic activation token
     */
    suspend fun createSymbioticActivationToken(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateSymbioticActivationTokenResult?

    /**
     * Confirms or cancels a Transaction
     */
    suspend fun changeTransactionConfirmationStatusWithSymbiotic(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult?

    /**
     * Confirms or cancels a Transaction
     */
    suspend fun changeTransactionConfirmationStatusWithMyPinPad(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult?


    /* SMARTPOS - Payment I/O solution */
    /**
     * This method creates an activation token for a specific terminal serial number
     */
    suspend fun createZoopActivationToken(
        serialNumber: String
    ): CreateZoopActivationTokenResult?

    /**
     * This method retrieves the activation status for a specific terminal serial number and its token
     */
    suspend fun getZoopActivationTokenStatus(
        serialNumber: String,
        token: String
    ): GetZoopActivationTokenStatusResult?

    /**
     * This method retrieves the theme for a terminal
     */
    suspend fun getTheme(
        serialNumber: String,
        token: String,
        marketplace: String
    ): GetThemeResult

    /**
     * Lists the banks available for a PaymentIO payment.
     *
     * @return An [Iterable] of available [Bank]
     */
    suspend fun paymentInitAvailableBanks(): Iterable<Bank>

    /**
     * Starts a PaymentIO payment process.
     *
     * @return An instance of [StartPaymentResult].
     */
    suspend fun paymentInitStartPayment(
        amount: Long,
        terminalTransactionId: String,
        referenceId: String,
        personalId: String,
        brandId: String,
        description: String
    ): StartPaymentResult

    /**
     * Performs a payment given the results of a [paymentInitStartPayment].
     *
     * @return An instance of [PaymentResult].
     */
    suspend fun paymentInitPay(
        state: String,
        error: String,
        errorDescription: String,
        errorUri: String,
        code: String,
        idToken: String,
        transactionId: String,
        terminalTransactionId: String,
        paymentId: String
    ): PaymentResult

    /**
     * Suspending fetch of API settings wrapped in an ApiSettingsResult. Unlike most calls here, it
     * takes no marketplace, seller, terminal or serial identifiers, so any scoping rests with the
     * implementation.
     */
    suspend fun fetchApiSettings(): ApiSettingsResult?

    /**
     * Responde a scr da TEF de forma assíncrona
     */
    suspend fun confirmScrAsynchronously(
        action: String,
        fncCommandOutput: String,
        uniqueIdentifier: String
    ): Boolean
    /**
     * Responde a scr da TEF de forma assíncrona
     */
    suspend fun revertScrAsynchronously(
        action: String,
        reason: String,
        uniqueIdentifier: String
    ): Boolean


    /* Commons */
    /**
     * Sends an SMS message
     *
     * @param smsParameters The parameters to be sent
     */
    suspend fun sendSms(
        smsParameters: SmsParameters
    ): SendMessageResponse?

    /**
     * Gets the open EMVChannel for this payment terminal.
     *
     * Use `connectGateway` method to build an usable gateway
     *
     * @return An open EMVChannel to pass to connectGateway method
     */
    fun openPOSEMVChannel(): EMVChannel

    /**
     * Gets the open EMVChannel to a standard EMV payment terminal.
     *
     * Use `connectGateway` method to build an usable gateway.
     *
     * @return An open EMVChannel to pass to connectGateway method
     */
    suspend fun openStandardEMVChannel(): EMVChannel



    /**
     * Builds a new instance of EMVTerminalGateway to use.
     *
     * This `EMVChannel` should be pre-opened by executing `openPOSEMVChannel` or
     * `openStandardEMVChannel`
     *
     * @param channel The prepared EMVChannel.
     * @param terminal The active payment Terminal.
     * @param database The payment database.
     *
     * @return A new EMVTerminalGateway instance.
     */
    fun connectGateway(
        channel: EMVChannel,
        terminal: Terminal,
        database: Database
    ): EMVTerminalGateway

    /**
     * Smart-terminal variant of connectGateway. It receives functions that produce the channel and
     * the terminal, not ready instances. The caller therefore does not open a channel beforehand,
     * and when and how often these objects are created is left to the returned
     * EMVSmartTerminalGateway. The database is passed as an instance, as in connectGateway.
     */
    fun connectSmartGateway(
        channelFactory: (() -> EMVChannel),
        terminalFactory: (() -> Terminal),
        database: Database
    ): EMVSmartTerminalGateway

    /**
     * Post an event to ZEC
     */
    suspend fun postEvent(
        event: Event
    ): Boolean

    /**
     * Contract for what postEvent sends. Each event carries a free-form origin string and the
     * credentials identifying who raised it. Implementations decide how the rest of the payload
     * looks.
     */
    interface Event {
        /**
         * Text naming the source of the event. Its format is not constrained by this interface.
         */
        val origin: String

        @Serializable
        data class Credentials(
            val marketplace: String,

            val seller: String,

            val terminal: String
        )

        /**
         * Same marketplace, seller and terminal triple that the tap-on-phone creation calls take
         * as separate string parameters. Here the three are bundled for serialization.
         */
        val credentials: Credentials

    }
}
