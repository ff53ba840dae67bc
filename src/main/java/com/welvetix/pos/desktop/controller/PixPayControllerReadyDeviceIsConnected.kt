/*
 * Checks whether the PIN Pad answers an Open command successfully.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.terminal.PinPadCommands

internal suspend inline fun PixPayController.isPinPadConnected(): Boolean {
    return terminal.execute(PinPadCommands.Open()).isOk
}
