/*
 * Models a command outcome as either OK carrying an output string or Fail carrying a PinPadError
 * and a message. Fail's message defaults to the error's reason, and OK's output defaults to an
 * empty string.
 */
package com.welvetix.pos.terminal

/**
 * Command execution response for error / success and output
 */
sealed class TerminalCommandExecutionResult {
    /**
     * Success response indicator
     * @property output Content generated from command processing
     */
    data class OK(val output: String = "") : TerminalCommandExecutionResult()

    /**
     * Failure response indicator
     * @property error Category of command processing status
     * @property message Basic representation of operation status, defaults to the error's reason
     */
    data class Fail(val error: PinPadError = PinPadError.UNKNOWN, val message : String = error.reason) : TerminalCommandExecutionResult()

    /**
     * This is evaluated once in the base constructor; the runtime class is already fixed at that
     * point, so Fail().isOk is false and OK().isOk is true.
     */
    val isOk: Boolean = this is OK

    val isFail: Boolean = this is Fail
}
