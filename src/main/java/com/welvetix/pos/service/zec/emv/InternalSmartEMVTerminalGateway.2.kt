/*
 * Turns an incoming charge command into a V25.SCR command and starts the supercharge flow with it.
 * startCommand stores the command, builds superChargeCommand through
 * assembleSuperchargeFromCommand, and checks the inherited hasNeededData flag. If that flag is
 * false, or isGtsInvalid is set, it runs startForcedTableLoad and checks again. The forced load
 * sends a V20.CHR, copied from the assembled SCR, through the wrapped gateway and waits on a
 * 15-second co-timeout. If data is still missing, a CPF message is dry-run and the charge flow is
 * finished instead of started.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.TimeoutManager

internal class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {
    /**
     * Lateinit, so it must be assigned before startCommand runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var gateway: InternalEMVTerminalGateway
    /**
     * Written only by assembleSuperchargeFromCommand; startForcedTableLoad reads it, so assembly
     * must come first.
     */
    private lateinit var superChargeCommand: EMVCommands.V25.SCR
    private var logService: LogService? = null
    private lateinit var initialCommand: EMVCommand
    /**
     * When true, a table load is forced even if hasNeededData holds; it is cleared before the
     * load, so each setting causes one load.
     */
    private var isGtsInvalid = false

    override suspend fun startCommand(command: EMVCommand) {
        logService?.log("ZoopFoundationPlugin", "LOP $lop")
        logService?.log("ZoopFoundationPlugin", "DWK $dwk")
        logService?.log("ZoopFoundationPlugin", "TLR $tableRecord")

        initialCommand = command

        // Must run before startForcedTableLoad, which copies fields from superChargeCommand;
        // unsupported types or over-long metadata throw here, before any table load.
        assembleSuperchargeFromCommand(command)
        if (!hasNeededData || isGtsInvalid) {
            isGtsInvalid = false
            //FORCE TABLE LOAD
            startForcedTableLoad()
            //FORCE TABLE LOAD
            if (!hasNeededData) {
                logService?.trace("ZoopFoundationPlugin", "Missing data for SCR after table load")
                // Second check after the load: the user gets a retry message and the flow ends
                // without startSuperChargeFlow.
                gateway.dryRun(
                    EMVCommands.Shared.CPF().apply {
                        message("Falha em obter parâmetros, tente novamente")
                    }
                )
                finishChargeFlow()
                return
            }
        }
        startSuperChargeFlow(superChargeCommand.paymentType().toInt())
    }

    /**
     * Copies the shared charge fields from one of four accepted command types into a fresh SCR.
     * Any other type throws ZoopException.
     */
    private fun assembleSuperchargeFromCommand(command: EMVCommand) {
        val scr = EMVCommands.V25.SCR()
        when {
            command is EMVCommands.V20.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V20.CHR")
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                // V20 and V22 commands carry no referenceId or metadata, so the SCR is always
                // marked as having none.
                scr.hasMetadata(0)
            }

            command is EMVCommands.V22.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V22.CHR")
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.hasMetadata(0)
            }

            command is EMVCommands.V24.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V24.SCR")
                // The limit is checked on the source before anything is copied: 512 characters
                // passes, 513 throws.
                if (command.metadata().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.referenceId(command.referenceId())
                scr.metadata(command.metadata())

                // Derived from the copied metadata, for example "" gives 0 and "abc" gives 1.
                val hasMetadata =
                    if (scr.metadata().isEmpty()) {
                        0
                    } else {
                        1
                    }
                scr.hasMetadata(hasMetadata)
            }

            command is EMVCommands.V25.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V25.SCR")
                if (command.metadata().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.referenceId(command.referenceId())
                scr.metadata(command.metadata())

                val hasMetadata =
                    if (scr.metadata().isEmpty()) {
                        0
                    } else {
                        1
                    }
                scr.hasMetadata(hasMetadata)
            }

            else -> throw ZoopException("not allowed command ${command::class.qualifiedName}")
        }
        // Assigned only after the when succeeds, so a throw leaves any earlier superChargeCommand
        // in place.
        superChargeCommand = scr
    }

    private suspend fun startForcedTableLoad() {
        logService?.info(
            "ZoopFoundationPlugin",
            "Doesn't have data for SCR, starting forceTableLoad"
        )
        // 15_000 is passed to TimeoutManager for the wait at the end of this method.
        val timeout = TimeoutManager(15_000).createCoTimeout()

        // Set on the wrapped gateway's terminal and not reset in this method.
        gateway.terminal.forceTableLoad = true

        // The handler signals the timeout when any of the six listed table-load commands arrives,
        // then passes the command on unchanged.
        gateway.bindGroup(
            arrayOf(
                EMVCommands.Shared.OPN::class,
                EMVCommands.Shared.GDU::class,
                EMVCommands.Shared.GIN::class,
                EMVCommands.Shared.TLR::class,
                EMVCommands.Shared.TLX::class,
                EMVCommands.Shared.LOP::class,
            )
        ) { command ->
            // A table load command arrived, so the wait below can end
            timeout.sign()
            command as EMVCommand
        }
        // Only six fields are copied, so referenceId and metadata from a V24 or V25 source are not
        // sent.
        val chr = EMVCommands.V20.CHR()
        chr.amount(superChargeCommand.amount())
        chr.paymentType(superChargeCommand.paymentType())
        chr.installments(superChargeCommand.installments())
        chr.responseMode(superChargeCommand.responseMode())
        chr.timestamp(superChargeCommand.timestamp())
        chr.serialNumber(superChargeCommand.serialNumber())
        val command = chr
        try {
            gateway.startCommand(command)
        } catch (e: ZoopClosedConnectionException) {
            // A closed connection is logged and swallowed, so startCommand continues to the second
            // hasNeededData check.
            timeout.sign()
            logService?.log("ZoopFoundationPlugin", e.message.toString())
            timeout.waitForSignal()
            return
        } catch (e: Throwable) {
            // Other failures signal the timeout and then rethrow, so they propagate out of
            // startCommand.
            timeout.sign()
            throw e
        }

        // Reached only after a successful send; it waits for the handler above to signal.
        timeout.waitForSignal()
    }

}
