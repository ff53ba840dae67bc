/*
 * Computes a 16-bit CRC with polynomial 0x1021 and a starting value of zero, either over a whole
 * byte array or streamed from a file through okio in 1024-byte chunks. Both public entry points
 * feed the private bit-wise routine, which takes the running crc as input, so chunks chain and
 * split input gives the same result as one call.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.desktop.utils.HostFileSystem
import okio.Path
import okio.buffer

/** 
 * CRC-16 CCITT
 * POLYNOMIAL POLY = 0x1021
*/
object CRC16 {

    private const val POLYNOMIAL = 0x1021 //4129
    private const val SIXTEEN_BIT_MASK = 0xffff //65535

    fun calculate(data: ByteArray): Int {
        return calculate(0X00, data, data.size)
    }

    fun calculate(filePath: Path): Int {
        val fileSource = HostFileSystem.source(filePath)
        fileSource.buffer().use { bufferedSource ->
            var crc = 0X00
            val data = ByteArray(1024)
            while (true) {
                // A short read fills only part of the buffer, so only the returned count is
                // hashed.
                val read = bufferedSource.read(data)
                if (read > 0) {
                    crc = calculate(crc, data, read)
                }
                if (!bufferedSource.exhausted()) {
                    continue
                } else {
                    break
                }
            }
            return crc
        }
    }

    private fun calculate(currentCrc: Int, data: ByteArray, size: Int): Int {
        var crc = currentCrc
        for (byte in data.asSequence().take(size)) {
            // Each byte is moved to the high 8 bits and the mask strips sign extension, e.g. byte
            // 0x80 (-128) becomes 0x8000.
            var wData = byte.toInt() shl 8 and SIXTEEN_BIT_MASK
            for (j in 0..7) {
                // When the top bits of crc and data differ, the shifted crc is folded with the
                // polynomial.
                crc = if (((crc xor wData) and 0x8000) != 0) {
                    ((crc shl 1) and SIXTEEN_BIT_MASK) xor POLYNOMIAL
                } else {
                    crc shl 1
                }
                crc = crc and SIXTEEN_BIT_MASK
                wData = (wData shl 1) and SIXTEEN_BIT_MASK
            }
        }

        return crc
    }
}
