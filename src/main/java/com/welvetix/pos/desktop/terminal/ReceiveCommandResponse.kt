/*
 * Receives a command's response under a 30-second timer, and for blocking commands launches a
 * watcher in the caller's scope that aborts the command on timeout.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.type.TimeoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives an ACK or result for a command.
 */
internal suspend fun CoroutineScope.receiveCommandResponseWithTimer(
    protocol: Protocol,
    command: PinPadCommand
): Protocol.ReceiveResult.Packet {

    val commandTimer = TimeoutManager(Protocol.commandTimeoutInMs).createCoTimeout()
    // Aborts the command if it times out
    val commandTimerJob = if (Protocol.isBlockingCommand(command)) {
        launch { awaitCommandTimeout(commandTimer, protocol) }
    } else null

    try {
        return protocol.receiveCommandResponse(command) as Protocol.ReceiveResult.Packet
    } finally {
        // Signalling the timer and cancelling the watcher on every exit keeps a finished command
        // from being aborted later.
        commandTimer.sign()
        commandTimerJob?.cancel()
    }
}
