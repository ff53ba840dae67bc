/*
 * Base for text fields: the String set through invoke is encoded by toABECSText to the subclass's
 * dataSize after the shared header.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

sealed class ABECSTextParameter(fieldId: UShort) : ABECSParameter(fieldId) {

    override fun serializeData(outputStream: OutputStream) {
        outputStream.write( value.toABECSText(dataSize))
    }

    protected var value: String = ""

    operator fun invoke(): String {
        return value
    }

    operator fun invoke(newValue: String) {
        value = newValue
    }

    override fun toString(): String {
        return "$fieldId = $value"
    }
}
