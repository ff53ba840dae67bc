/*
 * Dispatches payment-flow commands using the owning gateway as shared state. For FPF and FPS it
 * runs or skips a FinishChip terminal command and turns the outcome into a PPComp_Status with a
 * single-byte code. A successful FPS stores the receipts and sets firstPhaseSuccessful. A later
 * END needs that flag before it dry-runs a CPS carrying those receipts.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.CPF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.CPS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.END
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.FPF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.FPS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.PPComp_Status
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult

internal class SuperChargeFlowAction(
    private val owner: InternalSmartEMVTerminalGateway
) : suspend (Any?) -> Any? {
    override suspend fun invoke(command: Any?): Any? {
        return when (command) {
            is FPF -> {
                owner.logService?.log("ZoopFoundationPlugin", "Command received: ${command.payload}")
                // When hasFnc returns zero, the terminal is not called and an OK result stands in
                // for the FinishChip outcome.
                val resp = if (command.hasFnc() == 0L) {
                    TerminalCommandExecutionResult.OK()
                } else {
                    owner.gateway.terminal.execute(PinPadCommands.FinishChip(owner.getFncInput(command, false)))
                }
                // Cleared on every FPF, whatever the outcome, so an END arriving after FPF never
                // sends CPS.
                owner.firstPhaseSuccessful = false
                val response =  if (resp.isOk) {
                    resp as TerminalCommandExecutionResult.OK
                    owner.fncCommandOutput = resp.output

                    val eFncStatus = PPComp_Status()
                    // Code 0x00 with empty data signals success; here FinishChip output goes only
                    // into fncCommandOutput, not into the status data.
                    eFncStatus.code(byteArrayOf(0x00))
                    eFncStatus.data("".encodeToByteArray())
                    eFncStatus
                } else {
                    resp as TerminalCommandExecutionResult.Fail
                    val eFncStatus = PPComp_Status()
                    // The error code is truncated to one byte by toByte, so a code of 300 would be
                    // sent as 44.
                    eFncStatus.code(byteArrayOf(resp.error.code.toByte()))
                    eFncStatus.data(resp.message.encodeToByteArray())
                    eFncStatus
                }
                // A CPF carrying the FPF message is dry-run on every FPF, after the status is
                // built but before it is returned, whether or not FinishChip succeeded.
                val dryRun = CPF()
                dryRun.message(command.message())
                owner.gateway.dryRun(dryRun)
                response
            }
            is FPS -> {
                owner.logService?.log("ZoopFoundationPlugin", "Command received: ${command.payload}")
                // Magstripe transactions skip FinishChip and use a fixed successful output string.
                val res = if (owner.isMagstripe) {
                    TerminalCommandExecutionResult.OK("000000000|")
                } else {
                    owner.gateway.terminal.execute(PinPadCommands.FinishChip(owner.getFncInput(command)))
                }
                // On failure the method returns early, so no confirmation message is sent, no
                // receipts are stored and END will not send CPS.
                if (!res.isOk) {
                    res as TerminalCommandExecutionResult.Fail
                    owner.firstPhaseSuccessful = false
                    val eFncStatus = PPComp_Status()
                    eFncStatus.code(byteArrayOf(res.error.code.toByte()))
                    eFncStatus.data(res.message.encodeToByteArray())
                    return eFncStatus
                }
                owner.sendMessageToTerminal(
                    ErrorMessage(
                        "Enviando confirmação",
                        "    ENVIANDO      CONFIRMACAO   "
                    )
                )
                // Stored as a pair with the customer receipt first and the establishment receipt
                // second; END reads them in that order.
                owner.receiptData = command.customerReceipt() to command.establishmentReceipt()
                owner.logService?.warn("ZoopFoundationPlugin", "FNC was processed during FPS successfully")
                res as TerminalCommandExecutionResult.OK
                val eFncStatus = PPComp_Status()
                eFncStatus.code(byteArrayOf(0x00))
                eFncStatus.data(res.output.encodeToByteArray())
                // Only this path sets the flag to true, which lets a later END dry-run CPS.
                owner.firstPhaseSuccessful = true
                owner.fncCommandOutput = res.output
                eFncStatus
            }
            is END -> {
                // Marked finished on every END, even when no CPS follows.
                owner.paymentFlowFinished = true
                if (owner.firstPhaseSuccessful) {
                    //we need to finish the flow
                    owner.logService?.log("ZoopFoundationPlugin", "End was received")
                    val dryRun = CPS()
                    dryRun.customerReceipt(owner.receiptData.first)
                    dryRun.vendorReceipt(owner.receiptData.second)
                    owner.gateway.dryRun(dryRun)
                }
                null
            }
            else -> null
        }
    }

}
