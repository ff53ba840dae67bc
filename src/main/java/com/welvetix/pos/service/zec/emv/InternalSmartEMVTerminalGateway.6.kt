/*
 * Sends a working-key definition command to the terminal and keeps its output, and formats the
 * current local date and time as two digit strings. The command takes encryption mode, public key
 * and exponent from getDwk(), and the converter turns it into a terminal command. On failure a
 * message naming the error code is shown through gateway.dryRun and false is returned.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class InternalSmartEMVTerminalGateway(
    private val converter: EMVToPinPadCommandConverter,
) : EMVSmartTerminalGateway() {

    /**
     * Must be assigned before executeDefineWKPanFlow runs, or reading it throws.
     */
    internal lateinit var gateway: InternalEMVTerminalGateway

    /**
     * Stays null until a definition succeeds, and each success overwrites it.
     */
    private var dwkPanOutput: String? = null

    private suspend fun executeDefineWKPanFlow(): Boolean {
        var output: String?

        val dwk = EMVCommands.Shared.DWK().apply {
            // Each !! throws if getDwk() returns null.
            encryptionMode(getDwk()!!.encryptionMode)
            publicKey(getDwk()!!.publicKey)
            publicKeyExponent(getDwk()!!.publicKeyExponent)
        }

        val dwkCommand = converter.convert(dwk)!!

        val defineWKResult = gateway.terminal.execute(dwkCommand)

        if (defineWKResult is TerminalCommandExecutionResult.Fail) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha na transação - ${defineWKResult.error.code}")
                }
            )

            return false
        }

        // Any result that is not Fail is cast to OK.
        output = (defineWKResult as TerminalCommandExecutionResult.OK).output

        dwkPanOutput = output

        return true
    }

    private fun pad(value: Int): String {
        // For example, 7 becomes "07".
        return value.toString().padStart(2, '0')
    }

    // Returns the local date as yyMMdd and the local time as HHmmss.
    private fun getCurrentDateAndTime(): Pair<String, String> {
        val now: LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        val day = pad(now.dayOfMonth)

        val month = pad(now.monthNumber)

        // Takes the last two digits of a four-digit year, so 2024 gives "24".
        val year = now.year.toString().substring(2, 4)

        // For example, 5 March 2024 gives "240305".
        val dt = year + month + day

        val h = pad(now.hour)

        val m = pad(now.minute)

        val s = pad(now.second)

        val tm = h + m + s

        return Pair(dt, tm)
    }
}
