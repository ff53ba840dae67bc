/*
 * Maps each supported shared EMV command to the matching pin pad command, passing the command's
 * toString() result as its payload. convert is a single when over the command's runtime type, and
 * the first matching branch decides the result. Any command not listed falls to the else branch
 * and yields null, so callers must handle a null result before sending anything.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands

/**
 * Has no fields, so the result of convert depends only on its argument.
 */
class EMVToPinPadCommandConverter {
    /**
     * For example, an OPN command becomes PinPadCommands.Open built from command.toString(), while
     * an unlisted EMVCommand subtype returns null.
     */
    fun convert(command: EMVCommand): PinPadCommand? {
        // TLR and TLX both map to TableLoadRecord, so the resulting pin pad command type does not
        // distinguish them.
        return when (command) {
            is EMVCommands.Shared.OPN -> PinPadCommands.Open(command.toString())
            is EMVCommands.Shared.CLO -> PinPadCommands.Close(command.toString())
            is EMVCommands.Shared.GIN -> PinPadCommands.GetInformation(command.toString())
            is EMVCommands.Shared.CKE -> PinPadCommands.CheckEvent(command.toString())
            is EMVCommands.Shared.DSA -> PinPadCommands.Display(command.toString())
            is EMVCommands.Shared.DSP -> PinPadCommands.DisplayEx(command.toString())
            is EMVCommands.Shared.GPN -> PinPadCommands.GetPIN(command.toString())
            is EMVCommands.Shared.GTK -> PinPadCommands.GetKey(command.toString())
            is EMVCommands.Shared.GTS -> PinPadCommands.GetTimeStamp(command.toString())
            is EMVCommands.Shared.TLI -> PinPadCommands.TableLoadInit(command.toString())
            is EMVCommands.Shared.TLR -> PinPadCommands.TableLoadRecord(command.toString())
            is EMVCommands.Shared.TLX -> PinPadCommands.TableLoadRecord(command.toString())
            is EMVCommands.Shared.TLE -> PinPadCommands.TableLoadEnd(command.toString())
            is EMVCommands.Shared.GCR -> PinPadCommands.GetCard(command.toString())
            is EMVCommands.Shared.FNC -> PinPadCommands.FinishChip(command.toString())
            is EMVCommands.Shared.GOC -> PinPadCommands.GoOnChip(command.toString())
            is EMVCommands.Shared.RMC -> PinPadCommands.RemoveCard(command.toString())
            is EMVCommands.Shared.DWK -> PinPadCommands.DefineWKPAN(command.toString())
            is EMVCommands.Shared.GDU -> PinPadCommands.GetDUKPT(command.toString())
            is EMVCommands.Shared.ECC -> PinPadCommands.GetECC(command.toString())
            else -> null
        }
    }
}
