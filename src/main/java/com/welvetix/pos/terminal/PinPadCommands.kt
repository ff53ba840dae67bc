/*
 * Collects pin pad command types under one interface, so callers reach them as
 * PinPadCommands.Open, PinPadCommands.MediaLoadInit and so on. The string-based classes add
 * nothing to SimplePinPadCommand: each sends exactly its input string as ISO-8859-1 bytes, so the
 * type only labels the command and the caller must supply the full command text. The other classes
 * extend ABECSCommand with a three-letter code and declare typed parameters through addParameter,
 * dynamicBinary and bigEndianBinary, which callers fill in before sending. Media loading runs
 * MediaLoadInit, then MediaLoadRecord for the data, then MediaLoadEnd, and DisplayFile and
 * MediaDeleteFile act on a file by name.
 */
package com.welvetix.pos.terminal

import com.welvetix.pos.terminal.abecs.ABECSCommand
import com.welvetix.pos.terminal.abecs.ABECSDynamicBinaryParameter
import com.welvetix.pos.terminal.abecs.ABECSFixedBigEndianBinaryParameter
import com.welvetix.pos.terminal.abecs.ABECSMediaFileInfoParameter
import com.welvetix.pos.terminal.abecs.ABECSMediaFileNameParameter

/**
 * List of available commands for the pin pad.
 */
interface PinPadCommands {

    /**
     * With the default input the command encodes to an empty byte array and toString returns an
     * empty string; nothing prepends a command code, so Open("") sends zero bytes.
     */
    class Open(input: String = "") : SimplePinPadCommand(input)

    /**
     * No string-based class overrides equals, so two commands with the same input are still
     * unequal; comparing them compares references, not text.
     */
    class Close(input: String = "") : SimplePinPadCommand(input)

    class Abort(input: String = "") : SimplePinPadCommand(input)

    class GetInformation(input: String = "") : SimplePinPadCommand(input)

    class DefineWKPAN(input: String = "") : SimplePinPadCommand(input)

    class Display(input: String = "") : SimplePinPadCommand(input)

    class DisplayEx(input: String = "") : SimplePinPadCommand(input)

    class GetKey(input: String = "") : SimplePinPadCommand(input)

    class GetPIN(input: String = "") : SimplePinPadCommand(input)

    class CheckEvent(input: String = "") : SimplePinPadCommand(input)

    class EncryptBuffer(input: String = "") : SimplePinPadCommand(input)

    class GetDUKPT(input: String = "") : SimplePinPadCommand(input)

    class ChipDirect(input: String = "") : SimplePinPadCommand(input)

    class RemoveCard(input: String = "") : SimplePinPadCommand(input)

    /**
     * Behaves exactly like the named classes: the bytes sent depend only on input, never on which
     * of these classes wraps it.
     */
    class GenericCommand(input: String = "") : SimplePinPadCommand(input)

    class GetCard(input: String = "") : SimplePinPadCommand(input)

    class ResumeGetCard(input: String = "") : SimplePinPadCommand(input)

    class ChangeParameter(input: String = "") : SimplePinPadCommand(input)

    class GoOnChip(input: String = "") : SimplePinPadCommand(input)

    class FinishChip(input: String = "") : SimplePinPadCommand(input)

    /**
     * TableLoadInit, TableLoadRecord and TableLoadEnd each send only their own input; nothing here
     * enforces calling them in that order or links one to the next.
     */
    class TableLoadInit(input: String = "") : SimplePinPadCommand(input)

    class TableLoadRecord(input: String = "") : SimplePinPadCommand(input)

    class TableLoadEnd(input: String = "") : SimplePinPadCommand(input)

    class GetTimeStamp(input: String = "") : SimplePinPadCommand(input)

    class GetECC(input: String = "") : SimplePinPadCommand(input)

    class GetFirmwareVersion(input: String = "") : SimplePinPadCommand(input)

    /**
     * Last of the string-based commands; a new one needs only a one-line class, since encoding and
     * toString come from SimplePinPadCommand.
     */
    class CheckZoopKey(input: String = "") : SimplePinPadCommand(input)

    /**
     * MEDIA LOAD INIT Command
     *
     * With this command, you start loading a file into your device.
     */
    class MediaLoadInit : ABECSCommand("MLI") {

        /**
         * File Name
         */
        val fileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())

        /**
         * File Info
         */
        val fileInfo: ABECSMediaFileInfoParameter = addParameter(ABECSMediaFileInfoParameter())
    }

    /**
     * MEDIA LOAD RECORD Command
     *
     * With this command, you can load data into a file on your device. This command is part of the process of loading a file into your device. The filename is defined in the previous step.
     */
    class MediaLoadRecord : ABECSCommand("MLR") {

        /**
         * File Data Block
         */
        val fileDataBlock: ABECSDynamicBinaryParameter = dynamicBinary(15u)
    }

    /**
     * MEDIA LOAD END Command
     *
     * With this command, you can end loading a file into your device. This command is part of the process of loading a file into your device.
     */
    class MediaLoadEnd : ABECSCommand("MLE")

    /**
     * DISPLAY FILE Command
     *
     * With this command, you can display a media file on your device
     */
    class DisplayFile : ABECSCommand("DSI") {

        /**
         * File Name
         */
        val fileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())
    }

    /**
     * MEDIA DELETE FILE Command
     *
     * With this command, you can delete a media file from your device
     */
    class MediaDeleteFile : ABECSCommand("DMF") {

        /**
         * File Name
         */
        val fileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())
    }

    /**
     * GET USER DATA Command
     *
     * With this command, you can read data entered by the user.
     */
    class GetUserData : ABECSCommand("GCD") {

        /**
         * Index that identifies the meaning of the data entered by the user.
         */
        val messageIndex: ABECSFixedBigEndianBinaryParameter = bigEndianBinary(11u, 2)

        /**
         * Minimal number of characters for the user data.
         */
        val userDataMinimalEntry: ABECSFixedBigEndianBinaryParameter = bigEndianBinary(13u, 1)

        /**
         * Maximal number of characters for the user data.
         */
        val userDataMaximalEntry: ABECSFixedBigEndianBinaryParameter = bigEndianBinary(14u, 1)

        /**
         * User Data Entry Timeout
         */
        val userDataEntryTimeout: ABECSFixedBigEndianBinaryParameter = bigEndianBinary(12u, 1)
    }
}
