/*
 * Shows a failure message on the PIN Pad for two seconds, then sends an empty display message and
 * returns that last command's result.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend inline fun PixPayController.showFailedTransaction(
    response: EMVCommands.Shared.CPF
): TerminalCommandExecutionResult {

    val failureMessage = response.message()

    // DSP command: three-digit message length followed by the message itself
    terminal.execute(
        PinPadCommands.DisplayEx("DSP" + failureMessage.length.toString().padStart(3, '0') + failureMessage)
    )

    delay(2.seconds)

    // A length of 000 with no text follows the same format.
    return terminal.execute(PinPadCommands.DisplayEx("DSP000"))
}
