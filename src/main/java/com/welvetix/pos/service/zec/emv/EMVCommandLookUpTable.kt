/*
 * Resolves a raw command string to an EMV command class. lookup cuts a three-character name and a
 * one-character version out of fixed positions, lets transform rename them, asks the mapper for an
 * id of "NAME:VERSION" and searches two static caches, the shared one before the versioned one.
 * Both caches live in the companion, so the first instance fills them and every later instance
 * reuses them. Each cache is keyed by calculateId of the class simple name and version. A name
 * found in the shared cache is always looked up as version 0.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.math.abs
import kotlin.reflect.KClass

internal class EMVCommandLookUpTable(
    private val mapper: CommandMapper = CommandMapper()
) {
    /**
     * The name occupies [start, end) of the command and the version occupies
     * [commandVersionStartIndex, commandVersionEndIndex). With the defaults that is index 6 only,
     * with three characters (indexes 3 to 5) between name and version.
     */
    var commandNameStartIndex = 0
    var commandNameEndIndex = 3
    var commandVersionStartIndex = 6
    val commandVersionEndIndex: Int
        get() = commandVersionStartIndex + versionSizeInBytes
    var versionSizeInBytes = 1
    /**
     * Replaceable hook applied after name and version are parsed. It also receives the full
     * command, so it can inspect other positions.
     */
    var transform: (CharSequence, Int, CharSequence) -> Pair<String, Int> = StandardTransform

    /**
     * Each cache is filled only while it is empty, so creating more instances does not register
     * the classes again.
     */
    init {
        if (COMMAND_VERSIONED_CACHE.isEmpty()) {
            loadVersionedCommands()
        }
        if (COMMAND_SHARED_CACHE.isEmpty()) {
            loadSharedCommands()
        }
    }

    private fun loadVersionedCommands() {
        // The version number is part of the id, so V1.PIX and V4.PIX share the simple name PIX
        // without overwriting each other.
        cacheCommand(COMMAND_VERSIONED_CACHE, EMVCommands.V1.PIX::class, 1)
        cacheCommand(COMMAND_VERSIONED_CACHE, EMVCommands.V4.PIX::class, 4)
        cacheCommand(COMMAND_VERSIONED_CACHE, EMVCommands.V20.CHR::class, 20)
        cacheCommand(COMMAND_VERSIONED_CACHE, EMVCommands.V21.SCR::class, 21)
        cacheCommand(COMMAND_VERSIONED_CACHE, EMVCommands.V22.CHR::class, 22)
    }

    private fun loadSharedCommands() {
        arrayOf(
            EMVCommands.Shared.OPN::class,
            EMVCommands.Shared.DWK::class,
            EMVCommands.Shared.CKE::class,
            EMVCommands.Shared.CLO::class,
            EMVCommands.Shared.CPS::class,
            EMVCommands.Shared.DSA::class,
            EMVCommands.Shared.DSP::class,
            EMVCommands.Shared.END::class,
            EMVCommands.Shared.GIN::class,
            EMVCommands.Shared.GPN::class,
            EMVCommands.Shared.GTK::class,
            EMVCommands.Shared.GTS::class,
            EMVCommands.Shared.RMC::class,
            EMVCommands.Shared.TLI::class,
            EMVCommands.Shared.TLR::class,
            EMVCommands.Shared.TLE::class,
            EMVCommands.Shared.TLX::class,
            EMVCommands.Shared.VOL::class,
            EMVCommands.Shared.VOI::class,
            EMVCommands.Shared.VTF::class,
            EMVCommands.Shared.VTS::class,
            EMVCommands.Shared.VTL::class,
            EMVCommands.Shared.TKN::class,
            EMVCommands.Shared.LGN::class,
            EMVCommands.Shared.DSB::class,
            EMVCommands.Shared.QRC::class,
            EMVCommands.Shared.VIX::class,
            EMVCommands.Shared.ECC::class,
            EMVCommands.Shared.FNC::class,
            EMVCommands.Shared.GCR::class,
            EMVCommands.Shared.GOC::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.CPF::class,
            EMVCommands.Shared.REP::class,
            EMVCommands.Shared.GDU::class,
            EMVCommands.Shared.FPS::class,
            EMVCommands.Shared.FPF::class,
            EMVCommands.Shared.CSR::class,
            EMVCommands.Shared.SMS::class,
            EMVCommands.Shared.ECL::class,
            EMVCommands.Shared.PPComp_Status::class
        ).forEach {
            // Every shared class is registered with version 0, so its id is calculateId(name, 0).
            cacheCommand(COMMAND_SHARED_CACHE, it, 0)
        }
    }

    private fun cacheCommand(cache: MutableMap<Int, CommandEntity>, commandClass: KClass<*>, versionNumber: Int){
        // simpleName is null for anonymous classes, and !! makes such a class fail while the cache
        // is loading.
        val commandName = commandClass.simpleName!!
        val id = calculateId(commandName, versionNumber)
        cache[id] = CommandEntity(commandClass, versionNumber, commandName)
    }

    /**
     * Returns null for an empty command. A version character that is not a digit makes toInt throw
     * NumberFormatException.
     */
    fun lookup(command: CharSequence): EMVCommand? {
        if (command.isEmpty()) return null
        val commandName = selectCommandNameBlock(command)
        // Example: for a name that is not shared, such as PIX, in a command of at least 7
        // characters, a '4' at index 6 becomes version 4 and the mapper is asked for "PIX:4".
        val commandVersion = selectCommandVersionBlock(command).toString().toInt()
        val commandPair = transform(commandName, commandVersion, command)
        val targetId = mapper.solve("${commandPair.first}:${commandPair.second}")
        return searchCommand(targetId).run {
            instanceEmvCommand(this)
        }
    }

    /**
     * When both caches hold the same id, the shared entry wins.
     */
    private fun searchCommand(targetId: Int): KClass<*>? =
        COMMAND_SHARED_CACHE[targetId]?.klass ?:
        COMMAND_VERSIONED_CACHE[targetId]?.klass

    private fun selectCommandNameBlock(command: CharSequence) =
        if (command.length >= commandNameStartIndex + abs(commandNameEndIndex - commandNameStartIndex)) {
            command.subSequence(commandNameStartIndex, commandNameEndIndex)
        } else {
            INVALID_COMMAND_NAME.subSequence(0, INVALID_COMMAND_NAME.length)
        }

    private fun selectCommandVersionBlock(command: CharSequence): CharSequence {
        // With the defaults requiredLength is 3 + 3 + 1 = 7, so reading the version at index 6
        // stays in bounds.
        val lengthOfName = commandNameStartIndex + abs(commandNameEndIndex - commandNameStartIndex)
        val lengthOfLength = 3
        val lengthOfVersion = abs(commandVersionEndIndex - commandVersionStartIndex)
        val requiredLength = lengthOfName + lengthOfLength + lengthOfVersion

        // shared commands are always looked up as version 0
        return if (isSharedCommand(command)) {
            COMMAND_VERSION_ZERO.subSequence(0, COMMAND_VERSION_ZERO.length)
        } else if (command.length >= requiredLength) {
            command.subSequence(commandVersionStartIndex, commandVersionEndIndex)
        } else {
            COMMAND_VERSION_ZERO.subSequence(0, COMMAND_VERSION_ZERO.length)
        }
    }

    /**
     * Probes the shared cache with the mapper's id for the name at version 0, whatever version the
     * command itself carries.
     */
    private fun isSharedCommand(command: CharSequence): Boolean {
        val id = mapper.solve("${selectCommandNameBlock(command)}:0")
        return COMMAND_SHARED_CACHE.containsKey(id)
    }

    private data class CommandEntity(
        val klass: KClass<*>,
        val version: Int,
        val name: String
    ){
        /**
         * Recomputed from name and version on every read. equals and hashCode below compare
         * entities by this id alone.
         */
        val id: Int
            get() = calculateId(name, version)

        override fun hashCode(): Int {
            return id
        }

        override fun equals(other: Any?): Boolean {
            return id == (other as? CommandEntity)?.id
        }
    }

    companion object {
        private const val INVALID_COMMAND_NAME = "?"
        private const val COMMAND_VERSION_ZERO = "0"
        private val COMMAND_VERSIONED_CACHE: MutableMap<Int, CommandEntity> = mutableMapOf()
        private val COMMAND_SHARED_CACHE: MutableMap<Int, CommandEntity> = mutableMapOf()

        /**
         * Int.hashCode returns the int itself, so the id is version xor the name's hash. For
         * version 0 it is just the name's hash.
         */
        @JvmStatic
        internal fun calculateId(command: String, version: Int) = version.hashCode() xor command.hashCode()

        // a TLR command with '2' at position 11 is handled as TLX
        @JvmStatic
        val StandardTransform: (CharSequence, Int, CharSequence) -> Pair<String, Int> = { name, version, command ->
            if (name == "TLR"){
                // Reads index 11 directly, so a TLR command shorter than 12 characters throws
                // IndexOutOfBoundsException.
                if (command.subSequence(11, 12).toString() == "2"){
                    Pair("TLX", version)
                } else {
                    Pair("$name", version)
                }
            } else {
                Pair("$name", version)
            }
        }
    }
}
