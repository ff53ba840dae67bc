/*
 * Set aside from InternalSmartEMVTerminalGateway and kept out of the build (build-excludes.txt):
 * the gateway's TLV sale-transaction section. It calls a transaction subsystem (SaleTransactionCommand,
 * TransactionCommand, Command22Output, BasicGateway, TLVUtils, Tags, a process method on the
 * gateways) that this code base does not hold and that nothing in the program reaches; the
 * payment path runs through startCommand and the supercharge flow instead. The members below
 * belong inside the class body when that subsystem exists.
 */
package com.welvetix.pos.service.zec.emv

    /**
     * Makes a new 15-digit identifier on every call, made of day, month, two-digit year, hour,
     * minute, second and millisecond. Two calls in the same millisecond produce the same value.
     */
    override suspend fun process(command: EMVCommand): EMVCommandResult {
        transactionUniqueIdentifier = DateTimeFormatter.ofPattern("ddMMyyHHmmssSSS").format(LocalDateTime.now())
        return if (command is TransactionCommand<*>) {
            platformService.beep()
            processTransaction(command)
        } else {
            gateway.process(command)
        }
    }


    /**
     * Sales are retried by calling start again while the result contains the string tested at the
     * loop's end; there is no retry limit. Confirm and cancel commands go straight to the gateway,
     * and any other command throws GatewayProcessException.
     */
    private suspend fun processTransaction(command: Command<*>): EMVCommandResult {
        val emvCommandResult = when (command) {
            is SaleTransactionCommand -> {
                var saleResult: EMVCommandResult?
                do {
                    saleResult = start(command)
                } while (saleResult.contains("53AC"))
                saleResult
            }
            is ConfirmPaymentCommand -> gateway.process(command)
            is CancelCommand -> gateway.process(command)
            else -> throw GatewayProcessException("Command not yet supported by smart terminal")
        }

        // Clears per-transaction state for the next command. This is skipped when a branch above
        // throws.
        cancellationToken = null
        firstPhaseSuccessful = false
        realAcquirer = tableRecord?.firstOrNull()?.realAcquirer
        return emvCommandResult
    }

    /**
     * Sends the terminal commands in a fixed order and keeps each output for the finishing path.
     * getLastTransaction throws TransactionNotFound after the first command if no saved
     * transaction has this orderId. The path is then chosen as follows: credit sale kinds go to
     * command50_1, authorize kinds finish immediately, and all others go through goOnChip.
     */
    private fun start(saleTransactionCommand: SaleTransactionCommand): EMVCommandResult {
        firstPhaseSuccessful = false
        fncCommandOutput = command38_1(saleTransactionCommand)

        val transaction = getLastTransaction()

        createTableRecord(saleTransactionCommand, transaction)
        dwkPanOutput = command20_2()
        getCardOutput = command36_1(saleTransactionCommand.orderId, saleTransactionCommand.amount)
        goOnChipOutput = command53_1()
        getTimeStampOutput = command40_1()

        logService?.log("ZoopFoundationPlugin", "First phase of flow finished")
        firstPhaseSuccessful = true

        // command22Output is a getter, so every read queries transactionService again, and it
        // throws if that service is null.
        return when (command22Output.command) {
            CREDIT_SALE,
            CNX_CREDIT_SALE,
            CREDIT_INSTALL_SALE -> command50_1(getCardOutput, goOnChipOutput, getTimeStampOutput)

            CREDIT_AUTHORIZE,
            CNX_CREDIT_AUTHORIZE -> finishPaymentSmartTerminal()

            else -> goOnChip(getCardOutput, goOnChipOutput, getTimeStampOutput)
        }

    }

    // By the time the first phase is complete we must have a command22Output available
    private val command22Output: Command22Output
        get() = transactionService!!.getTransactionFromConfirmationTable(orderId)

    /**
     * Returns the first saved transaction whose orderId matches. It throws TransactionNotFound
     * when the service is null or nothing matches.
     */
    private fun getLastTransaction(): Transaction {
        return transactionService
                ?.getAllSavedTransaction()
                ?.firstOrNull { it.orderId == orderId }
                ?: throw TransactionNotFound()
    }

    /**
     * The cases are checked in order, so an installment sale whose card output is "21" never
     * reaches the second branch. Any other card output, or a record with COMPS technology,
     * finishes the payment directly.
     */
    internal fun goOnChip(getCardOutput: String, goOnChipOutput: String,
                          getTimestampOutput: String): EMVCommandResult {

        return when {
            getCardOutput == "21" && command22Output.saleInstallment -> {
                // substringAfter returns the whole string when "9F02" is absent, so the parser
                // then receives the full timestamp output.
                val superChargeResponse = InstallSaleResponse(getTimestampOutput.substringAfter("9F02"))

                logService?.log("ZoopFoundationPlugin", "Parcels options to select $superChargeResponse")

                // Only this command kind has a supercharge path; every other installment sale goes
                // to unhandleMessageProcessException.
                if (command22Output.command == CNX_INSTALL_SALE)
                    executeSuperCharge("CC", numberOfInstallments.toString(),
                            if (superChargeResponse != null && superChargeResponse.isSimulated) "S" else "N",
                            if (superChargeResponse != null) "07" else null)
                else
                    unhandleMessageProcessException("Mandatory installment, but no Store and Supercharge command exist")

            }
            getCardOutput == "21" && !command22Output.hasCOMPSTechnology -> {
                forwardConfirmationPhase(getCardOutput, goOnChipOutput, getTimestampOutput)
            }

            else -> {
                logService?.log("ZoopFoundationPlugin", "The transaction will proceed without digital enrollment")
                finishPaymentSmartTerminal()
            }
        }
    }

    /**
     * Works out whether to run a supercharge and which one, and always finishes the payment
     * afterwards. goOnChip calls this only with "21", for which isNonSavedCard is true, so the
     * first branch is taken from that caller.
     */
    private fun forwardConfirmationPhase(getCardOutput: String, goOnChipOutput: String, getTimestampOutput: String): EMVCommandResult {
        if (isNonSavedCard(getCardOutput)) {
            val superChargeResponse = StoreAndSuperChargeResponse(getTimestampOutput.substringAfter("9F02"))
            logService?.log("ZoopFoundationPlugin", "After goOnChip command, will proceed with $superChargeResponse")
            if (superChargeResponse.isSimulated) {
                executeSuperCharge("IN", null, "S", null)
            }
        } else if (isSavedCard(getCardOutput, goOnChipOutput)) {
            // Keeps the text after the first "TRACK2CRYPTOGRAM" up to the first "000". For
            // example, "xTRACK2CRYPTOGRAMabF0BF9F02c000d" becomes "abF0BF9F02c". The first
            // contains check ignores case and the second does not.
            val splitGoOnChipOutput = goOnChipOutput.substringAfter("TRACK2CRYPTOGRAM").split("000")[0]
            val hasConsumerIdentity = splitGoOnChipOutput.contains("F0BF", true)
                    && splitGoOnChipOutput.contains("9F02")

            if (hasConsumerIdentity) {
                executeSuperCharge("SC", null, "N", "01")
            }
        }

        return finishPaymentSmartTerminal()
    }

    /**
     * saveTransaction runs before the command is sent, so the transaction is saved even if
     * gateway.process throws. The terminal refresh is skipped for magstripe reads.
     */
    internal fun finishPaymentSmartTerminal(): EMVCommandResult {
        val command = resolveFinishPayment(command22Output.command, transactionUniqueIdentifier,
                installmentType, numberOfInstallments, loadTags)

        saveTransaction()

        val commandResult = gateway.process(command)

        if (!isMagstripe) {
            gateway.process(ch.smalltech.commons.utils.command.Command(EMVCommands.Commons.REFRESH_TERMINAL))
        }

        finalOutput = commandResult
        onFinalConfirmationResult(isFinalConfirmationResultValid(commandResult))

        paymentFlowFinished = true

        return commandResult
    }

    /**
     * Unlike finishPaymentSmartTerminal, an UnhandleMessageProcessException falls back to the
     * swipe confirmation only for a magstripe read with card output "21". Otherwise the result
     * stays as the BelowReceivedData placeholder.
     */
    protected fun handleFinishSmartTerminal(getCardOutput: String, goOnChipOutput: String): EMVCommandResult {
        val command = resolveFinishPayment(command22Output.command, transactionUniqueIdentifier,
                installmentType, numberOfInstallments, loadTags)

        saveTransaction()

        var commandResult: EMVCommandResult = BelowReceivedData()

        try {
            commandResult = gateway.process(command)
        } catch (e: UnhandleMessageProcessException) {
            if (isMagstripe && getCardOutput == "21") {
                commandResult = handleFinishMagstripe(command)
            }
        } catch (e: Throwable) {
            throw e
        }

        if (!isMagstripe) {
            gateway.process(Command(EMVCommands.Commons.REFRESH_TERMINAL))
        }

        finalOutput = commandResult
        onFinalConfirmationResult(isFinalConfirmationResultValid(commandResult))

        // The wrapper's command argument is evaluated first, by sending the command through a new
        // BasicGateway. The wrapper starts with an error status, sets approved on success, and
        // then sends GTS through the current gateway.
        TransactionWrapperCommand(
                defaultTransactionStatus = TRANSACTION_ERROR,
                successCommandTransactionStatus = TRANSACTION_APPROVED,
                onSuccessAction = {
                    val gtsCommand = ch.smalltech.commons.utils.command.Command(EMVCommands.Commons.GTS, false, BelowReceivedData())
                    gateway.process(gtsCommand)
                },
                command = BasicGateway(rszFactory).process(command)
        ).process(transactionService!!)

        return commandResult
    }

    /**
     * The BasicGateway is created before the reset and sends the swipe confirmation afterwards. It
     * reads the fields set by start rather than any parameters.
     */
    private fun handleFinishMagstripe(command: EMVCommand): EMVCommandResult {
        val swipeConfirmationCommand = SwipeConfirmationCommand(getCardOutput, goOnChipOutput)

        val contactlessGateway = BasicGateway(rszFactory)
        runBlocking {
            resetGateway()
        }
        return contactlessGateway.process(swipeConfirmationCommand)
    }

    /**
     * Recomputed on every read: parsed tags when paymentIdentifier is non-null, otherwise an empty
     * string.
     */
    private val loadTags: String
        get() {
            paymentIdentifier?.let {
                return Tags.parseTags(it)
            }
            return ""
        }


/**
 * Parses the TLV once at construction. isSimulated drops the first character of the XT data and
 * then applies toBoolean, which is true only for "true" in any case: "1true" gives true and "1yes"
 * gives false.
 */
class InstallSaleResponse(tlv: String) {
    var isSimulated = false
    var muID: String? = null

    init {
        val tlvList = TLVUtils.parseTLV(tlv)

        isSimulated = tlvList.dataByTag(Tags.XT).substring(1).toBoolean()
        muID = tlvList.dataByTag(Tags.XU)
    }

    override fun toString(): String {
        return "InstallSaleResponse($isSimulated)"
    }

}

/**
 * Parsed in the same way as InstallSaleResponse, except that the XV data is stored in idSC.
 */
class StoreAndSuperChargeResponse(tlv: String) {
    var isSimulated = false
    var idSC: String? = null

    init {
        val tlvList = TLVUtils.parseTLV(tlv)

        isSimulated = tlvList.dataByTag(Tags.XT).substring(1).toBoolean()
        idSC = tlvList.dataByTag(Tags.XV)
    }

    override fun toString(): String {
        return "SaveAndSuperChargeResponse($isSimulated)"
    }
}

