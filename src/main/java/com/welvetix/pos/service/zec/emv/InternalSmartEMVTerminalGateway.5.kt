/*
 * Drives a card payment on an EMV terminal through an ordered chain of sub-command flows: open,
 * get timestamp, define working key, get card, then go-on-chip. Each flow returns a Boolean, and
 * the first false ends the chain with false. The get-card output sets the application type that
 * chooses which prompts follow. When the payment started with card insertion, the amount is asked
 * for and, in some cases, a credit option and installments too, with the chosen credit option
 * stored in shared fields before chip processing.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Option

class InternalSmartEMVTerminalGateway (
    applicationPlugin: Plugin<*>,
    postman: Postman,
    private val config: EMV_SMART_SdkConfig
) : EMVSmartTerminalGateway() {

    private lateinit var gateway: InternalEMVTerminalGateway
    private var logService: LogService? = null
    
    private var currentSubCommandIndex = 0
    
    private var applicationType = 0
    private lateinit var getCardOutput: String
    private lateinit var currentSubCommand: EMVCommand
    private lateinit var getTimeStampOutput: String
    private lateinit var initialCommand: EMVCommand
    private var isGtsInvalid: Boolean = false

    /**
     * Set by requestCreditOption to 99 when installments are chosen and 1 otherwise, then passed
     * to cardApplicationTypeHandler.
     */
    private var creditOption: Int = 0


    private suspend fun processScrSubCommands(paymentType: Int) : Boolean {
        // Parses the first two characters of creditProducts (e.g. "03…" gives 3) and falls back to
        // debitProducts when creditProducts is shorter than two characters.
        val acquirer = if (lop!!.creditProducts.length >= 2) {
            Integer.parseInt(lop!!.creditProducts.substring(0,2))
        } else {
            Integer.parseInt(lop!!.debitProducts.substring(0,2))
        }

        if (!executeOpenFlow(0)) {
            return false
        }

        // An all-zero timestamp means the gateway must be reset and the initial command restarted.
        if (!executeGetTimeStampFlow(acquirer)) {
            return false
        } else if (getTimeStampOutput == "0000000000") {
            resetGateway()
            isGtsInvalid = true
            startCommand(initialCommand)
            return false
        }

        if (!executeDefineWKPanFlow()) {
            return false
        }

        if (!executeGetCardFlow(acquirer, paymentType)) {
            return false
        }

        // Reads the characters at indexes 3 and 4 of the get-card output, so "ABC01…" yields 1.
        applicationType = getCardOutput.substring(3, 5).toInt()

        // For a card-inserted payment, type 0 shows a message on the terminal and stops the chain.
        if (paymentStartedByCardInserted && applicationType == 0) {
            gateway.dryRun(EMVCommands.Shared.CPF().apply { message("Inicie a venda pelo menu") })
            return false
        }

        cardApplicationTypeHandler?.handle(Option.fromBc(applicationType))

        if (paymentStartedByCardInserted) {
            if (!requestUserInput(UserInputType.AMOUNT)) {
                return false
            }
        }

        /**
         * Requests for the credit configuration option and the number of installments,
         * as we are in chip.
         */
        if (paymentStartedByCardInserted && applicationType == 1 && userInputAmount!! >= 1000) {
            // Reached only for type 1 with userInputAmount of at least 1000, so an amount of 999
            // goes straight to go-on-chip.
            if(!requestCreditOption()) {
                return false
            }
            cardApplicationTypeHandler?.handle(Option.fromBc(creditOption))
            if (creditWithInstallments) {
                if (!requestUserInput(UserInputType.INSTALLMENTS)) {
                    return false
                }

            }
        }

        return executeGoOnChipFlow(getCardOutput)

    }

    /**
     * Shows a two-entry menu through the handler, then reads the chosen index.
     */
    private suspend fun requestCreditOption(): Boolean {

        val input = UserSelection(
            listOf(
                MenuOptionsData("À vista", 0),
                MenuOptionsData("Parcelado", 1)
            )
        )

        creditOptionsMenuEventHandler?.handle(input)

        var selected: Int?

        try {
            selected = input.getSelected()?.index
            // A null selection also gives false here, leaving creditOption at 1.
            creditWithInstallments = selected == 1
            creditOption = if(creditWithInstallments) 99 else 1
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput installments")
            selected = null
        }

        // With no selection, the terminal shows a cancel message if cancellation was requested and
        // a failure message otherwise.
        if (selected == null) {
            if(this.cancellationToken?.isCancelRequested == true) {
                sendMessageToTerminal(ErrorMessage("Operação cancelada","   OPERACAO CANCELADA   "))
            } else {
                sendMessageToTerminal(ErrorMessage("Falha na transação", "   FALHA NA TRANSACAO   "))
            }
        }
        return selected != null
    }

}
