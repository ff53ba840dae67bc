/*
 * Defines the abstract base for a payment terminal: subclasses supply the type, the connection
 * state, command execution and connection closing, while the base holds mutable per-session state
 * and replaceable event callbacks. Callers pass a PinPadCommand to execute and get back an OK or
 * Fail result. While a command runs, subclasses can report display messages through notify, which
 * forwards them to whichever message handler is assigned at that moment. All three handlers
 * default to no-ops, so events are discarded until a caller assigns its own. family is derived
 * from type on every read rather than stored.
 */
package com.welvetix.pos.terminal

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.type.ApplicationData
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Request

/**
 * Represents a payment terminal device and provides operations to execute commands, manage connection, and handle related events.
 */
abstract class Terminal {
    /**
     * Fine grain classification of the payment terminal
     */
    abstract val type: TerminalType

    /**
     * Coarse level classification as physical payment terminal (POS) or Mobile
     */
    val family: TerminalFamily get() = type.family

    /**
     * Indicates provider channel for the payment terminal data connection is open
     */
    abstract val isOpen : Boolean

    /**
     * Indicates that payment terminal device is connected
     */
    abstract val isConnected: Boolean

    /**
     * Event handler for pin pad entry operations
     */
    var pinEventHandler: PinEventHandler = PinEventHandler{ _ -> }

    /**
     * Handler for communicating message events updates for payment terminal display
     */
    var applicationMessageEventHandler: ApplicationMessageHandler = object : ApplicationMessageHandler {
        // The empty body means notify completes immediately and messages are dropped until a real
        // handler is assigned.
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {}
    }

    /**
     * The handler is read at call time, so reassigning applicationMessageEventHandler takes effect
     * on the next message, even in the middle of an operation; because notify is protected, only
     * subclasses can emit messages.
     */
    protected suspend fun notify(type: ApplicationMessageHandler.MessageType, message: String) {
        this.applicationMessageEventHandler.handle(type, message)
    }

    /**
     * Event handler for application menu presentation
     */
    var applicationMenuEventHandler: ApplicationMenuEventHandler = ApplicationMenuEventHandler { _, _, _ -> }

    /**
     * Token holds signal to indicate operation cancellation or reject from the client
     */
    var cancellationToken: Request.CancellationToken? = null

    /**
     * Holds payment application configuration
     */
    var applicationData: ApplicationData? = null

    /**
     * Indicate to refresh table loads
     */
    var forceTableLoad: Boolean = false

    /**
     * delayed response to merchant selected option
     */
    var menuOptions: UserSelection<MenuOptionsData>? = null

    /**
     * Fingerprint of the last read card
     */
    var cardFingerprint: String? = null

    /**
     * @suppress
     */
    var fallbackToMagStripe: Boolean = false

    /**
     * Process pin pad command
     * @param command Command to processed
     * @return TerminalCommandExecutionResult
     */
    abstract suspend fun execute(command: PinPadCommand): TerminalCommandExecutionResult

    /**
     * Closes instance to respective payment terminal device communication channel
     */
    abstract suspend fun closeConnection()

    /**
     * Metadata event for data entry on pin pad
     */
    fun interface PinEventHandler {
        // These values carry no data, so a handler learns only which transition occurred, not any
        // entered content.
        enum class EventType  { Start, Finish, Inserted, Removed, Cleared }

        fun handle(event: EventType)
    }

    /**
     * This is declared as a fun interface so a lambda can be assigned, as the default does.
     */
    fun interface ApplicationMenuEventHandler {
        /**
         * Unlike ApplicationMessageHandler.handle, this is not a suspend function, so an
         * implementation cannot suspend the caller's coroutine while it presents the menu.
         */
        fun handle(title: String, options: List<MenuOptionsData>, defaultOption: Int) : Unit
    }
}
