/*
 * Wraps raw bytes from the terminal and parses them on demand, with no work at construction. The
 * first byte is the control byte, bytes 3 to 5 hold a decimal status code, and the payload lies
 * between SYN and ETB. checkCRC runs CRC16 over every byte after SYN through the last byte and
 * accepts only a zero result.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.exception.ZoopException
import kotlin.jvm.JvmStatic

class InputPacket private constructor(val data: ByteArray) {

    /**
     * The range is inclusive, so the status code is three ASCII digits, and any non-digit makes
     * toInt throw.
     */
    private val statusCodeRange = IntRange(3, 5)
    private var bytesRead = 0

    fun getControlByte(): ControlByte {
        // An empty array fails here, and a first byte matching no ControlByte fails below.
        val control = data.firstOrNull() ?: throw ZoopException("not found control byte")
        return ControlByte.values()
            .firstOrNull { it.code == control }
            ?: throw ZoopException("invalid control byte")
    }

    fun getStatusCode(): Int {
        return data.sliceArray(statusCodeRange).decodeToString().toInt()
    }

    fun unpack(): ByteArray {
        val startIndex = calculateStartIndex()
        val endIndex = calculateEndIndex()
        // Returns the bytes strictly between the first SYN and the first ETB, e.g. SYN 'A' 'B' ETB
        // gives "AB". If ETB comes right after SYN, the range is empty and so is the result.
        return data.sliceArray(IntRange(startIndex, endIndex))
    }

    private fun calculateEndIndex(): Int {
        val etbIndex = data.indexOf(ControlByte.ETB.code)
        if (etbIndex == -1) throw ZoopException("invalid packet, no end code (ETB)")
        return etbIndex - 1
    }

    private fun calculateStartIndex(): Int {
        val synIndex = data.indexOf(ControlByte.SYN.code)
        if (synIndex == -1) throw ZoopException("invalid packet, no start code (SYN)")
        return synIndex + 1
    }

    fun checkCRC(): Boolean {
        return calculateCRC() == 0
    }

    private fun calculateCRC(): Int {
        val startIndex = calculateStartIndex()
        // Unlike unpack, this runs past ETB to the array's end, so trailing bytes enter the CRC.
        val endIndex = data.lastIndex

        val payload = data.sliceArray(IntRange(startIndex, endIndex))
        println(payload.contentToString())

        return CRC16.calculate(payload)
    }

    companion object {
        const val SYN_NUMBER_OF_BYTES = 1
        const val ETB_NUMBER_OF_BYTES = 1

        @JvmStatic
        fun wrapData(data: ByteArray): InputPacket {
            return InputPacket(data)
        }

        @JvmStatic
        fun wrapString(string: String): InputPacket {
            // The string is encoded as UTF-8 before being wrapped unchanged.
            return wrapData(string.encodeToByteArray())
        }
    }
}
