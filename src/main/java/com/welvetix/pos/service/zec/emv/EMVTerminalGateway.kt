/*
 * Defines the contract for a gateway that runs EMV commands. Subclasses supply starting,
 * dry-running and terminating of commands, plus binding of suspend actions to classes. The base
 * class stores optional callback handlers, which are set through open setters and read by
 * subclasses. notifyMessage forwards text to the message handler.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import kotlin.reflect.KClass

abstract class EMVTerminalGateway {
    /**
     * Stays null until setMessageHandler is called; while null, notifyMessage does nothing.
     */
    protected var applicationMessageHandler: ApplicationMessageHandler? = null
    protected var requestUserInputHandler: RequestUserInputHandler? = null
    protected var creditOptionsMenuEventHandler: CreditOptionsMenuEventHandler? = null

    protected var cardApplicationTypeHandler: CardApplicationHandler? = null
    abstract var realAcquirer: Int?

    abstract var cancellationToken: Request.CancellationToken?

    abstract suspend fun startCommand(command: EMVCommand)
    abstract fun dryRun(command: EMVCommand)
    /**
     * All three flags default to true, so a bare terminate() call passes true for terminal,
     * channel and connection.
     */
    abstract suspend fun terminate(disableTerminal: Boolean = true, disableChannel: Boolean = true, disableConnection: Boolean = true)

    /**
     * Each action is a suspend lambda that receives data typed as Any and returns an EMVCommand or
     * null.
     */
    abstract fun bindGroup(targets: Array<KClass<*>>, action: suspend (data: Any) -> EMVCommand?)
    abstract fun unbindGroup(targets: Array<KClass<*>>, action: suspend (data: Any) -> EMVCommand?)

    abstract fun bind(target: KClass<*>, action: suspend (data: Any) -> EMVCommand?)
    abstract fun unbind(target: KClass<*>, action: suspend (data: Any) -> EMVCommand?)

    /**
     * Open so subclasses can override it; passing null clears the stored handler.
     */
    open fun setMessageHandler(handler: ApplicationMessageHandler?) {
        applicationMessageHandler = handler
    }

    open fun setUserInputHandler(handler: RequestUserInputHandler?) {
        requestUserInputHandler = handler
    }

    open fun setCreditOptionsMenuHandler(handler: CreditOptionsMenuEventHandler?) {
        creditOptionsMenuEventHandler = handler
    }

    open fun setCardApplicationHandler(handler: CardApplicationHandler?) {
        cardApplicationTypeHandler = handler
    }

    /**
     * The safe call means a missing handler silently drops the message instead of throwing.
     */
    protected suspend fun notifyMessage(type: ApplicationMessageHandler.MessageType, message: String) {
        applicationMessageHandler?.handle(type, message)
    }

}
