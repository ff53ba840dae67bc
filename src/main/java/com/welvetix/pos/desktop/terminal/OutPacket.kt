/*
 * Frames an outgoing payload as SYN, the escaped payload bytes, ETB, then a 2-byte CRC16. Framing
 * runs once in init, so data is ready as soon as fromData or fromString returns. fromString
 * encodes the text to bytes first and then frames it the same way.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.desktop.utils.ByteBuffer

class OutPacket private constructor(
    private val source: ByteArray
) {

    private val buffer = ByteBuffer.allocate(
        SYN_NUMBER_OF_BYTES +
                source.size +
                ETB_NUMBER_OF_BYTES +
                CRC_NUMBER_OF_BYTES
    )

    /**
     * Returns the whole backing array of buffer, which includes all the framing bytes.
     */
    val data: ByteArray
        get() = buffer.array()

    init {
        pack()
    }

    companion object {
        const val SYN_NUMBER_OF_BYTES = 1
        const val ETB_NUMBER_OF_BYTES = 1
        const val CRC_NUMBER_OF_BYTES = 2

        fun fromData(data: ByteArray) = OutPacket(data)
        fun fromString(string: String) = fromData(string.encodeToByteArray())
    }

    private fun pack() {
        writeStartCode()
        writeData()
        writeEndCode()
        writeDataCRC()
    }

    private fun writeStartCode() {
        buffer.put(ControlByte.SYN.code)
    }

    // Control bytes inside the payload are escaped with DC3 followed by the byte shifted by 32
    private fun writeData() {
        source.forEach {
            if (it == ControlByte.DC3.code || it == ControlByte.SYN.code || it == ControlByte.ETB.code) {
                buffer.put(ControlByte.DC3.code)
                // The escaped byte is the original value plus 32, truncated back to a byte by
                // toByte.
                buffer.put(it.plus(32).toByte())
            } else {
                buffer.put(it)
            }
        }
    }

    private fun writeEndCode() {
        buffer.put(ControlByte.ETB.code)
    }

    private fun writeDataCRC() {
        val crc = calculateCRC()
        // The Int CRC is narrowed to a Short, so only its low 16 bits are written.
        buffer.putShort(crc.toShort())
    }

    /**
     * The CRC covers the unescaped source bytes plus ETB; SYN and any DC3 escape bytes are left
     * out.
     */
    private fun calculateCRC() = CRC16.calculate(source + ControlByte.ETB.code)
}
