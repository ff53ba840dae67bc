/*
 * Builds a terminal message as a three-byte name, a three-byte data length, and then each
 * parameter in the order it was added. Subclasses create parameters by calling the protected
 * helpers from their property initializers. Each helper constructs the parameter, appends it
 * through addParameter and returns it, so the subclass keeps a handle for setting its value later.
 * The sizes are computed on demand from the current parameters, so serialize and toByteArray
 * reflect values assigned after construction.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.utils.stream.OutputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream

/**
 * Represents an ABECS command (message).
 *
 * Defines the [name] of the command, and the sequence of
 * parameters (see [ABECSParameter]) that will be serialized
 * and sent to the terminal when this command is executed.
 *
 * Subclasses define the sequence of parameters of this command,
 * their size and type, through the DSL-ish helper functions below.
 *
 * Note that parameters defined in this command are defined
 * by the order in which they're declared. This means that, if
 * you define `paramA` (size 8) first and then `paramB` (size 10),
 * when serialized, the binary array will be:
 * ```
 * ... |paramA: xxxxxxxx|paramB: yyyyyyyyyy| ...
 * ```
 * If you were to move the `paramB` declaration to the top of this file,
 * paramB would come before paramA in the serialized output:
 * ```
 * ... |paramB: yyyyyyyyyy|paramA: xxxxxxxx| ...
 * ```
 * Which would probably not play nice with your pinpad, and only
 * throw errors at runtime (instead of compile time, since the change
 * isn't really *that* syntactically incorrect, but is logically incorrect).
 *
 * @param name the header of this command. This is written as 3
 * bytes (aka "chars") at the start of the binary array.
 */
abstract class ABECSCommand protected constructor(
    val name: String
) : PinPadCommand {

    /**
     * The parameters of this command, in the order
     * in which they will be sent.
     */
    val parameters: List<ABECSParameter>
        get() = _parameters

    /**
     * A list of this command's parameters. The order
     * of this list defines the order in which parameters
     * will be sent, as well as their data.
     */
    private val _parameters = mutableListOf<ABECSParameter>()

    /**
     * The size, in bytes, the header of the command.
     * = 6 bytes where:
     * - The first 3 bytes hold the [name]
     * - The last 3 bytes represent the length of `data` (explained below)
     */
    val headerSize: Short = (NAME_LENGTH + SIZE_LENGTH).toShort()

    /**
     * The size, in bytes, of the command, obtained from
     * the sum of [headerSize] and [dataSize].
     */
    val size: Short
        get() = (headerSize + dataSize).toShort()

    /**
     * The size, in bytes, of all the data parameters.
     * This is represented by the 3 bytes before the
     * parameters are listed, and after the command [name].
     */
    val dataSize: Short
        get() = parameters.fold(0) { accumulator, next -> accumulator + next.size }.toShort()

    /**
     * Serializes [this] command as a [ByteArray].
     * Abstracts away `serialize(OutputStream)` and even
     * `OutputStream` themselves.
     */
    override fun toByteArray(): ByteArray {
        // The size is headerSize plus the sum of each parameter's size at this moment; for
        // example, parameters of sizes 8 and 10 give 6 + 18 = 24.
        val stream = PlatformByteArrayOutputStream(size.toInt())
        // The command writes into the stream before it is read back, so the returned array holds
        // the header followed by every parameter in list order.
        serialize(stream)
        return stream.toByteArray()
    }

    /**
     * Serializes [this] command. Converts and writes the
     * [header][name] and [data sizes][dataSize], and then all the [parameters].
     *
     * Note that the order in which [parameters] is declared
     * matters - it dictates which parameters will be sent first.
     */
    fun serialize(outputStream: OutputStream) {
        // NAME_LENGTH is passed as the width, so the name uses the same three bytes that
        // headerSize counts.
        val nameBytes = name.toABECSText(NAME_LENGTH)
        outputStream.write(nameBytes)
        // dataSize is re-summed here from the current parameters rather than cached; with sizes 8
        // and 10 it writes 18 using width SIZE_LENGTH.
        outputStream.write(dataSize.toABECSNumber(SIZE_LENGTH))
        // Each parameter writes its own bytes in the order it entered the list. The list is
        // neither sorted nor deduplicated, so a parameter added twice is written twice.
        parameters.forEach { it.serialize(outputStream) }
    }

    /**
     * Defines a new parameter of type [ABECSFixedTextParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun text(fieldId: UShort, length: Short) =
        addParameter(ABECSFixedTextParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSDynamicTextParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun dynamicText(fieldId: UShort, maxLength: Short = ABECSParameter.MAX_DATA_SIZE) =
        addParameter(ABECSDynamicTextParameter(fieldId, maxLength))

    /**
     * Defines a new parameter of type [ABECSNumberParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun number(fieldId: UShort, length: Short) =
        addParameter(ABECSNumberParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSUnsignedNumberParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun unsignedNumber(fieldId: UShort, length: Short) =
        addParameter(ABECSUnsignedNumberParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSHexNumberParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun hexNumber(fieldId: UShort, length: Short) =
        addParameter(ABECSHexNumberParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSFixedBinaryParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun binary(fieldId: UShort, length: Short) =
        addParameter(ABECSFixedBinaryParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSDynamicBinaryParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun dynamicBinary(fieldId: UShort, maxLength: Short = ABECSParameter.MAX_DATA_SIZE) =
        addParameter(ABECSDynamicBinaryParameter(fieldId, maxLength))

    /**
     * Defines a new parameter of type [ABECSFixedBigEndianBinaryParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun bigEndianBinary(fieldId: UShort, length: Short) =
        addParameter(ABECSFixedBigEndianBinaryParameter(fieldId, length))

    /**
     * Defines a new parameter of type [ABECSDynamicBigEndianBinaryParameter],
     * automatically adds it to [_parameters] (the source of truth) and returns it.
     */
    protected fun dynamicBigEndianBinary(fieldId: UShort, maxLength: Short = ABECSParameter.MAX_DATA_SIZE) =
        addParameter(ABECSDynamicBigEndianBinaryParameter(fieldId, maxLength))

    /**
     * Adds [param] to [_parameters] and returns it.
     */
    protected fun <T : ABECSParameter> addParameter(param: T): T {
        // Appending is the only way a parameter joins the list, so the subclass's declaration
        // order becomes the wire order. _parameters is initialized in this base class before any
        // subclass initializer runs, which lets the helpers be called from subclass property
        // initializers.
        _parameters.add(param)
        return param
    }

    override fun toString(): String {
        // Each parameter contributes its own toString; binary parameters show only their field id
        // and byte count.
        return "$name = { ${parameters.joinToString(", ")} }"
    }

    /**
     * Both lengths are fixed at 3, which is where headerSize's 6 comes from. serialize uses the
     * same constants, so the header that is written and the size that is counted stay in step.
     */
    companion object {
        /**
         * The size, in bytes, of the [name] parameter
         */
        const val NAME_LENGTH: Short = 3
        /**
         * The size, in bytes, of the `data` parameter
         */
        const val SIZE_LENGTH: Short = 3
    }
}
