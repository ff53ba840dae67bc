/*
 * Finishes an EMV smart-terminal charge whose payment flow did not complete, and then closes the
 * terminal session. If the first phase succeeded, it asks the ZEC service to confirm again;
 * otherwise it asks for a revert. It reports the outcome on the terminal through dry runs on the
 * wrapped gateway, then closes and terminates it. State is shared through mutable fields set
 * before the finish runs, and the lateinit ones throw if read unassigned.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.terminal.PinPadCommands

internal class InternalSmartEMVTerminalGateway constructor(private val zecService: ZECService) :
    EMVSmartTerminalGateway() {

    /**
     * Used for dry runs, the close command and termination, so it must be assigned before
     * asyncFinishIfNecessary runs.
     */
    lateinit var gateway: InternalEMVTerminalGateway

    internal var logService: LogService? = null

    private lateinit var transactionUniqueIdentifier: String

    var firstPhaseSuccessful = false

    /**
     * Volatile, so a write from another thread is seen by the finish check.
     */
    @Volatile
    var paymentFlowFinished = false

    /**
     * The first value is the customer receipt and the second is the vendor receipt; they are read
     * only when re-confirmation succeeds.
     */
    lateinit var receiptData: Pair<String, String>

    lateinit var fncCommandOutput: String

    // Reverts or re-confirms an unfinished payment, then closes and terminates the terminal session.
    private suspend fun asyncFinishIfNecessary() {
        // On cancellation, finishChargeFlow handles everything, and the close, terminate and flag
        // reset below are skipped.
        if (cancellationToken?.isCancelRequested == true) {
            finishChargeFlow()
        } else {
            // The flags select the case: unfinished without a first phase means revert, and
            // unfinished with a first phase means re-confirm. A finished flow goes straight to
            // closing.
            if (!paymentFlowFinished && !firstPhaseSuccessful) {
                logService?.log("ZoopFoundationPlugin", "!paymentFlowFinished")
                sendMessageToTerminal(
                    ErrorMessage(
                        "Enviando reversão",
                        "    ENVIANDO        REVERSAO    ",
                    )
                )
                // False means the revert call failed or threw ZoopException, so the
                // deferred-reversal message is shown; true shows the failure message.
                if (!finishAsynchronously()) {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Transação será revertida em até 1 hora") }
                    )
                } else {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Falha na transação") }
                    )
                }
            } else if (!paymentFlowFinished && firstPhaseSuccessful) {
                sendMessageToTerminal(
                    ErrorMessage(
                        "Reenviando confirmação",
                        "   REENVIANDO     CONFIRMACAO   ",
                    )
                )
                if (!finishAsynchronously()) {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Necessário checar transação no dashboard") }
                    )
                } else {
                    logService?.log("ZoopFoundationPlugin", "ran CPS from async finish")
                    val cps = EMVCommands.Shared.CPS()
                    cps.customerReceipt(receiptData.first)
                    cps.vendorReceipt(receiptData.second)
                    gateway.dryRun(cps)
                }
            }
            // Runs in every non-cancelled case, including when the flow had already finished.
            gateway.terminal.execute(PinPadCommands.Close("CLO000"))
            gateway.terminate()
            // Clears the flags after termination so they do not carry into the next charge.
            resetFinishTransactionParameters()
        }
    }

    // Confirms the transaction if the first phase succeeded, otherwise reverts it; returns whether the call succeeded.
    private suspend fun finishAsynchronously(): Boolean {
        var result = false
        // Only ZoopException is caught and logged, leaving result false; other exceptions
        // propagate to the caller.
        if (firstPhaseSuccessful) {
            try {
                result =
                    zecService.confirmScrAsynchronously(
                        "confirm",
                        fncCommandOutput,
                        transactionUniqueIdentifier
                    )
            } catch (e: ZoopException) {
                logService?.error(
                    "ZoopFoundationPlugin",
                    "Failed in confirm with exception ${e.stackTraceToString()}"
                )
            }
        } else {
            try {
                result =
                    zecService.revertScrAsynchronously(
                        "revert",
                        "timeout",
                        transactionUniqueIdentifier
                    )
            } catch (e: ZoopException) {
                logService?.error(
                    "ZoopFoundationPlugin",
                    "Failed in revert with exception ${e.stackTraceToString()}"
                )
            }
        }
        return result
    }

    /**
     * Leaves receiptData and fncCommandOutput untouched.
     */
    private fun resetFinishTransactionParameters() {
        firstPhaseSuccessful = false
        paymentFlowFinished = false
    }
}
