/*
 * Base of the EMV channels, written from what its subclass (InternalEMVChannel) overrides and
 * reads and what callers use: ask, close, disconnect,
 * isOpen, isAlive, superChargeWasSent, cancellationToken, the response lookup table and the set of
 * command classes whose sending marks the supercharge as sent.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.Request
import kotlin.reflect.KClass

abstract class EMVChannel {
    internal val table = EMVCommandLookUpTable()
    protected val firstSuperchargeCommandSet: Set<KClass<out EMVCommand>> = setOf(
        EMVCommands.V21.SCR::class,
        EMVCommands.V23.SCR::class,
        EMVCommands.V24.SCR::class,
        EMVCommands.V25.SCR::class,
    )
    var cancellationToken: Request.CancellationToken? = null
    abstract var superChargeWasSent: Boolean
    abstract val isOpen: Boolean
    abstract val isAlive: Boolean

    abstract suspend fun ask(command: EMVCommand): EMVCommand
    abstract fun close()
    abstract fun disconnect()
}
