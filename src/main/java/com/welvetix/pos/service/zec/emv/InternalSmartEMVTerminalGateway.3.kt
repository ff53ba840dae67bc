/*
 * Runs the supercharge (SCR) payment step. It merges card data collected earlier (DWK, GCR and GOC
 * outputs, entry mode) with the resolved payment type, installments and amount into the SCR
 * command, then starts that command on the wrapped gateway. The lateinit fields must be assigned
 * before startSuperChargeFlow runs, or reading them throws UninitializedPropertyAccessException.
 * On failure it either shows a message on the terminal and finishes the flow, finishes
 * asynchronously, or rethrows to the caller, depending on the exception type and the channel
 * state.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Option

/**
 * Holds per-transaction state, so each payment reuses the same fields and overwrites the previous
 * values.
 */
internal class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway {

    /**
     * @property gateway The object used to communicate with the terminal.
     */
    internal lateinit var gateway: InternalEMVTerminalGateway

    /**
     * @property superChargeCommand The command used in the supercharge (`SCR`) payment flow.
     */
    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    /**
     * Every logging call uses a safe call, so nothing is logged while this is null.
     */
    private var logService: LogService? = null

    /**
     * Unique transaction identifier.
     *
     * @property transactionUniqueIdentifier The identifier of the current payment (transaction).
     */
    private lateinit var transactionUniqueIdentifier: String

    /**
     * Application type.
     *
     * @property applicationType The application type used to make the payment.
     */
    private var applicationType: Int = 0

    /**
     * Answers.
     *
     * @property dwkPanOutput The DWK pan output.
     * @property getCardOutput Card related data.
     * @property goOnChipOutput EMV chip data.
     */
    private lateinit var dwkPanOutput: String
    private lateinit var getCardOutput: String
    private lateinit var goOnChipOutput: String

    /**
     * Entry mode output.
     *
     * @property entryMode The card read method used.
     */
    private var entryMode: String = ""

    /**
     * When true, the payment type argument is kept for a single installment instead of being
     * derived from applicationType.
     */
    internal var isMagstripe: Boolean = false

    /**
     * Starts the supercharge (`SCR`) payment flow: fills the `SCR` command with the
     * payment values, sends it to the terminal and handles any failure.
     */
    private suspend fun startSuperChargeFlow(paymentType: Int) {
        logService?.info("ZoopFoundationPlugin", "Starting SCR payment")

        val applicationVersion = getApplicationVersion()

        transactionUniqueIdentifier = getUniqueTransactionIdentifier()

        // A false result finishes the flow and returns before any field is written to the SCR
        // command.
        val canStartSCR = processScrSubCommands(paymentType)

        if (!canStartSCR) {
            finishChargeFlow()
            return
        }

        val userInputInstallments = userInputInstallments
        // User-entered installments take priority over the value already on the command.
        val installments: Long = userInputInstallments ?: superChargeCommand.installments()

        logService?.info("ZoopFoundationPlugin", "Installments: $installments")
        logService?.info("ZoopFoundationPlugin", "Payment type: $paymentType")

        // For example, magstripe with 3 installments gives CREDIT_WITH_INSTALLMENTS. Chip with
        // applicationType 1 and 1 installment gives CREDIT. Any applicationType other than 1 on
        // chip gives DEBIT, whatever the installment count.
        val paymentTypeFromGcr: Int = if (isMagstripe) {
            if (installments == 1L) {
                paymentType
            } else {
                Option.CREDIT_WITH_INSTALLMENTS.code
            }
        } else if (applicationType == 1 && installments == 1L) {
            Option.CREDIT.code
        } else if (applicationType == 1 && installments > 1L) {
            Option.CREDIT_WITH_INSTALLMENTS.code
        } else {
            Option.DEBIT.code
        }

        logService?.info("ZoopFoundationPlugin", "Payment type from GCR: $paymentTypeFromGcr")

        superChargeCommand.dwkOutput(dwkPanOutput)
        // Each output's length is sent alongside the output itself.
        superChargeCommand.gcrLength(getCardOutput.length)
        superChargeCommand.gocLength(goOnChipOutput.length)
        // Requires a version string of at least 9 characters; a shorter one throws here, outside
        // the try, so the exception reaches the caller.
        superChargeCommand.clientVersion(applicationVersion.substring(0, 9))
        superChargeCommand.entryMode(entryMode)
        superChargeCommand.gcrOutput(getCardOutput)
        superChargeCommand.gocOutput(goOnChipOutput)
        // Requires an identifier of at least 30 characters, for the same reason.
        superChargeCommand.uniqueIdentifier(transactionUniqueIdentifier.substring(0, 30))
        superChargeCommand.paymentType(paymentTypeFromGcr)
        superChargeCommand.installments(installments)

        val userInputAmount = userInputAmount
        // Without user input, the command's current amount is written back unchanged.
        superChargeCommand.amount(userInputAmount ?: superChargeCommand.amount())

        logService?.info("ZoopFoundationPlugin", "Starting SCR command with params $superChargeCommand")

        // The handler is bound before the command starts, so FPS, FPF, END and RMC events raised
        // during the command reach defaultMEventHandler.
        gateway.bindGroup(
            arrayOf(
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.FPF::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.RMC::class
            ),

            // Handles the FPS, FPF, END and RMC events.
            {
                defaultMEventHandler()
            }
        )

        logService?.log("ZoopFoundationPlugin", "transaction unique identifier: $transactionUniqueIdentifier")

        try {
            val message = ErrorMessage("Enviando transação", "    ENVIANDO       TRANSACAO    ")
            sendMessageToTerminal(message)

            gateway.startCommand(superChargeCommand)
        } catch (e: ZoopException) {
            logService?.log("ZoopFoundationPlugin", "catch ZoopException ${e.stackTraceToString()}")

            when (e) {
                is ZoopUnavailableConnectivityException -> {
                    // Notify the user about the transaction failure.
                    val cpf = EMVCommands.Shared.CPF().apply {
                        message("Falha de conexão")
                    }

                    // Passes a CPF command carrying the failure text to dryRun, then ends the
                    // flow.
                    gateway.dryRun(cpf)

                    finishChargeFlow()
                }

                is ZoopTimeoutException,
                is ZoopSystemUnavailableException,
                is ZoopNetworkException,
                is ZoopClosedConnectionException -> {
                    val superchargeWasSent = gateway.channel.superChargeWasSent
                    logService?.log("ZoopFoundationPlugin", "superchargeWasSent? $superchargeWasSent")

                    val isAlive = gateway.channel.isAlive
                    logService?.log("ZoopFoundationPlugin", "is channel alive? $isAlive")

                    // Finishes asynchronously only when the channel is still alive and the
                    // supercharge was already sent. Otherwise the exception is rethrown to the
                    // caller; a throw inside a catch block skips the Throwable catch below.
                    if (isAlive && superchargeWasSent) {
                        asyncFinishIfNecessary()
                    } else {
                        throw e
                    }
                }

                else -> {
                    throw e
                }
            }
        } catch (e: Throwable) {
            // Reached by any non-Zoop exception thrown while sending the message or starting the
            // command.
            logService?.error("ZoopFoundationPlugin", "Failed in SCR with exception ${e.stackTraceToString()}")

            // Notify the user about the transaction failure.
            val cpf = EMVCommands.Shared.CPF().apply {
                message("Falha na transação")
            }

            gateway.dryRun(cpf)

            finishChargeFlow()
        }
    }
}
