/*
 * Wraps an InternalEMVTerminalGateway, held in a lateinit field that must be assigned before any
 * method runs, and builds the pin pad traffic around it. Error messages always go to the app
 * display handler; Mobile terminals also get a pin pad display command. Ending a charge removes
 * the card, closes the session and terminates the wrapped gateway, while terminate also clears
 * boundActions.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.ApplicationMessageHandler
import kotlin.reflect.KClass

class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {

    private lateinit var gateway: InternalEMVTerminalGateway
    private val boundActions = mutableListOf<Pair<KClass<*>, suspend (Any) -> EMVCommand>>()

    private enum class CardDetectedType {
        CARD_DETECTED_MAGSTRIPE,
        CARD_DETECTED_CHIP,
        CARD_DETECTED_NFC,
        CARD_DETECTED_CONTACTLESS_MAGSTRIPE,
        CARD_DETECTED_INVALID;

        companion object {
            /**
             * Any other code, including an empty string, maps to CARD_DETECTED_INVALID.
             */
            fun from(type: String) = when (type) {
                "0" -> CARD_DETECTED_MAGSTRIPE
                "3" -> CARD_DETECTED_CHIP
                "5" -> CARD_DETECTED_CONTACTLESS_MAGSTRIPE
                "6" -> CARD_DETECTED_NFC
                else -> CARD_DETECTED_INVALID
            }
        }
    }

    private suspend fun sendMessageToTerminal(message: ErrorMessage) {
        gateway.terminal.applicationMessageEventHandler.handle(
            ApplicationMessageHandler.MessageType.Display,
            message.appError
        )

        if (gateway.terminal.type != TerminalType.Mobile) {
            return
        }

        // Pin pad display message: "DSP" + 3-digit length + text
        val msgSize = message.mPOSError.length.toString().padStart(3, '0')
        val mposMessage = "DSP$msgSize${message.mPOSError}"

        gateway.terminal.execute(PinPadCommands.DisplayEx(mposMessage))
    }

    private suspend fun finishChargeFlow() {
        // Card removal is sent before Close, and both go before the gateway is terminated.
        gateway.terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))

        gateway.terminate()
    }

    override suspend fun terminate(
        disableTerminal: Boolean,
        disableChannel: Boolean,
        disableConnection: Boolean
    ) = gateway.terminate(disableTerminal, disableChannel, disableConnection).also {
        // Runs only after the wrapped terminate returns; its result is passed back unchanged.
        boundActions.clear()
    }

    private fun getFncInput(command: EMVCommand, isFPS: Boolean = true) : String {
        // The declared length is read from payload characters 1–3 for FPF and 10–12 for FPS; a
        // shorter or non-numeric payload throws. Other commands yield an empty input and length 0.
        val (sysFNC, length) = when(command) {
            is EMVCommands.Shared.FPF -> {
                val sysFNC = command.commandFNC.invoke()
                val length = command.payload.substring(1, 4).toInt()

                sysFNC to length
            }
            is EMVCommands.Shared.FPS -> {
                val sysFNC = command.commandFNC.invoke()
                val length = command.payload.substring(10, 13).toInt()

                sysFNC to length
            }
            else -> {
                "" to 0
            }
        }

        val finalInput =
            if (gateway.terminal.type == TerminalType.Mobile) {
                if (sysFNC.length == length) {
                    "${sysFNC}003000"
                } else {
                    sysFNC
                }
            } else {
                sysFNC
            }

        // With isFPS false, length 5 and input "ABCDE", the result is "FNC005ABCDE".
        return if (isFPS) {
            "FNC$finalInput"
        } else {
            "FNC${length.toString().padStart(3, '0')}$finalInput"
        }
    }

}
