/*
 * Runs the card-reading step of an EMV payment on a pin pad. It issues get-card (GCR) commands in
 * a loop and checks each result to accept it, prompt the cardholder, or read again with changed
 * options. A successful read is kept as the raw GCR output with its acquirer code rewritten. A
 * failed read ends with an error message shown on the terminal. The loop shares state with the
 * terminal through its fallbackToMagStripe flag, which is set just before a fallback read and
 * cleared after each GCR.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType

@Suppress("MagicNumber")
class InternalSmartEMVTerminalGateway: EMVSmartTerminalGateway() {

    /**
     * Must be assigned before the card flow runs, because every terminal command goes through it.
     */
    lateinit var gateway: InternalEMVTerminalGateway
    var logService: LogService? = null
    /**
     * Set only when the flow ends with a successful read, so reading it after a failed flow
     * throws.
     */
    private lateinit var getCardOutput: String
    /**
     * Assigned only when a fallback is chosen; it names the interface used for the fallback read.
     */
    private lateinit var entryMode: String
    /**
     * Set to true only for a genuine mag-stripe read and never reset here.
     */
    var isMagstripe = false

    /**
     * Returns true only when the last GCR result was OK. Each failure may show a message, ask for
     * card removal and read again, until a read succeeds, is cancelled, or no recovery applies.
     */
    private suspend fun executeGetCardFlow(acquirer: Int, paymentType: Int): Boolean {
        // Contactless is offered only when at least one table record enables it; a null table
        // throws here.
        var enableContactless = getTableRecord()!!.any { it.contactlessEnabled }
        var masterCardNewDebit = true
        var retryRead = true
        var fallbackToMagStripe = false
        // Cleared before the first read so that an earlier flow's fallback setting is not carried
        // into this one.
        gateway.terminal.fallbackToMagStripe = false
        var getCardResult: TerminalCommandExecutionResult
        loop@ while (true) {
            getCardResult = gateway.terminal.execute(getGcrCommand(acquirer, paymentType, enableContactless, masterCardNewDebit)!!)
            // once a GCR (terminal.get_card) command was issued with fallbackToMagStripe set to true, reset it
            gateway.terminal.fallbackToMagStripe = false
            if (getCardResult is TerminalCommandExecutionResult.OK) {
                val cardTypeRead = try {
                    @Suppress("MagicNumber")
                    val raw = (getCardResult as TerminalCommandExecutionResult.OK).output.substring(1..1)
                    CardDetectedType.from(raw)
                } catch (ex: Throwable) {
                    logService?.warn(tag = "ZoopFoundationPlugin", message = "Failed to extract card type from `GCR` output. Reason: ${ex.message}")
                    CardDetectedType.CARD_DETECTED_INVALID
                }
                val isMagStripeWithChip = try {
                    val track2 = track2FromOutput((getCardResult as TerminalCommandExecutionResult.OK).output)
                    // After '=', track 2 holds a four-digit expiry, so index 4 is the first
                    // service-code digit, where 2 or 6 marks a chip card; for example,
                    // "...=2512201..." gives '2', which means a chip card.
                    val cardType = track2.split("=").getOrNull(1)?.substring(4..4)
                    listOf("2", "6").contains(cardType)
                } catch (ex: Throwable) {
                    logService?.warn(tag = "ZoopFoundationPlugin", message = "Failed to extract chip as mag-stripe flag from `GCR` output. Reason: ${ex.message}")
                    false
                }
                logService?.log(tag = "ZoopFoundationPlugin", message = "GCR output received. Card type: $cardTypeRead")
                // ensure we have a mag-stripe card read; if not, break out to finish the flow
                if (!listOf(CardDetectedType.CARD_DETECTED_MAGSTRIPE, CardDetectedType.CARD_DETECTED_CONTACTLESS_MAGSTRIPE).contains(cardTypeRead)) {
                    break@loop
                }
                logService?.log(tag = "ZoopFoundationPlugin", message = "Card detected: Magstripe")
                // Show a message to use a chip card (contact), then read the card again
                if (!fallbackToMagStripe && isMagStripeWithChip) {
                    logService?.warn(tag = "ZoopFoundationPlugin", message = "Read card via mag stripe, but contact(less) chip should've been tried first.")
                    val message = ErrorMessage("Cartão de chip, insira o cartão", " CARTAO DE CHIP  INSIRA O CARTAO")
                    sendMessageToTerminal(message)
                    gateway.terminal.execute(PinPadCommands.CheckEvent("CKE0040010"))
                    continue@loop
                }
                this.isMagstripe = true
                break@loop
            }
            // Results that are neither OK nor Fail end the loop without a retry.
            if (getCardResult !is TerminalCommandExecutionResult.Fail) {
                break@loop
            }
            val error = (getCardResult as TerminalCommandExecutionResult.Fail).error
            // if no payment application was found, read again without the MasterCard new-debit option
            val paymentApplicationWasNotFound = when (error) {
                PinPadError.NOT_FOUND_CARD_APPLICATION, PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE -> true
                else -> false
            }
            // This can happen only once per cycle; it also restores the single plain retry.
            if (paymentApplicationWasNotFound && masterCardNewDebit) {
                masterCardNewDebit = false
                retryRead = true
                continue@loop
            }
            // show the contactless-on-device message and read again
            if (error == PinPadError.CONTACTLESS_ON_DEVICE) {
                val errorMessage = getErrorMessage(PinPadError.CONTACTLESS_ON_DEVICE)
                sendMessageToTerminal(errorMessage = errorMessage)
                continue@loop
            }
            val message = getErrorMessage(error)
            // Mobile terminals get the message inline with a three-digit length: "ERRO" becomes
            // "RMC004ERRO".
            val commandInput = if (gateway.terminal.type == TerminalType.Mobile) {
                val messageLength = message.mposError.length.toString().padStart(3, '0')
                "RMC${messageLength}${message.mposError}"
            } else {
                "RMC000"
            }
            sendMessageToTerminal(message)
            gateway.terminal.execute(PinPadCommands.RemoveCard(commandInput))
            if (error == PinPadError.CANCEL) {
                logService?.log(tag = "ZoopFoundationPlugin", message = "Card reading was canceled, and no futher action should be taken.")
                break@loop
            }
            // Allows one plain retry per cycle; the flag is set back to true whenever a new
            // fallback cycle starts.
            if (retryRead) {
                logService?.warn(tag = "ZoopFoundationPlugin", message = "Retrying card reading once before possibly falling back to another interface.")
                retryRead = false // retry only once
                continue@loop
            }

            fallbackToMagStripe = shouldFallBackToMagStripe(error)
            val fallBackToAnyButContactless = shouldFallBackExceptToContacless(error)
            val failedReadCanRetry = canRetryFailedCardRead(error)
            val anyFallbackIsRequired = fallbackToMagStripe || fallBackToAnyButContactless || failedReadCanRetry
            // When the error allows no fallback and no retry, the loop ends with the Fail result.
            if (anyFallbackIsRequired.not()) {
                logService?.warn(tag = "ZoopFoundationPlugin", message = "Card reading failed, but no recovery actions could be taken.")
                break@loop // were unable to handle the error, do NOT retry the flow
            }
            // A fallback starts a fresh cycle, with the new-debit option and the single retry
            // restored.
            masterCardNewDebit = true
            retryRead = true
            if (fallBackToAnyButContactless) {
                logService?.warn(tag = "ZoopFoundationPlugin", message = "Card reading failed; falling back to contact chip.")
                entryMode = "chip__fallback"
            }
            // This takes precedence over the other recovery options, because it continues the loop
            // before they are checked.
            if (fallbackToMagStripe) {
                logService?.warn(tag = "ZoopFoundationPlugin", message = "Card reading failed; falling back to mag stripe.")
                entryMode = "magstripe__fallback"
                enableContactless = false
                // then, from now on, all GCR (terminal.get_card) commands must be issued with fallbackToMagStripe set to true
                gateway.terminal.fallbackToMagStripe = true
                continue@loop
            }
            if (failedReadCanRetry) {
                continue@loop
            }
            // Reached only for a fallback other than mag stripe without a plain retry; contactless
            // is turned off and the card is read again.
            enableContactless = false
        }
        // send a DRY_RUN for any error message detected
        var succeeded = getCardResult.isOk
        if (succeeded.not()) {
            val pinPadError = (getCardResult as TerminalCommandExecutionResult.Fail).error
            // The message text depends on the terminal type: mobile terminals use mposError,
            // others use appError.
            val message = if (gateway.terminal.type == TerminalType.Mobile) {
                getErrorMessage(pinPadError).mposError
            } else {
                getErrorMessage(pinPadError).appError
            }
            // show the error message on the terminal display through a CPF command
            gateway.dryRun(EMVCommands.Shared.CPF().apply { this.message(message) })
        } else {
            // The next step overwrites indices 5 and 6 with the two-digit acquirer, so acquirer 7
            // becomes "07".
            getCardOutput = (getCardResult as TerminalCommandExecutionResult.OK).output
            // replace the acquirer code at positions 5-6 of the GCR output with the real acquirer
            getCardOutput = getCardOutput.replaceRange(5..6, getRealAcquirer().toString().padStart(2, '0'))
        }
        logService?.log(tag = "ZoopFoundationPlugin", message = "Finished processing GetCard")
        return succeeded
    }

}
