/*
 * Builds a fresh EMV command object from a Kotlin class reference, so callers holding only a
 * KClass can get a new instance to use. One function does this by matching the class against a
 * fixed list of class literals and calling that command's no-argument constructor. Both a null
 * class and any class not listed come back as null rather than raising an error.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

/**
 * Each call builds a new object, because nothing is cached here, so two calls with the same class
 * never return the same instance.
 */
fun instanceEmvCommand(klass: KClass<*>?): EMVCommand? {
    // A null class gives the same null result as an unlisted class, so the return value alone does
    // not tell the caller which case happened.
    if (klass == null) {
        return null
    }

    // Matching compares KClass values by equality, so only the exact class matches and a subclass
    // of a listed command falls through to else. For example, EMVCommands.V4.PIX::class picks the
    // V4 branch, not the V1 one, even though both are named PIX.
    return when (klass) {
        EMVCommands.V1.PIX::class -> EMVCommands.V1.PIX()
        EMVCommands.V4.PIX::class -> EMVCommands.V4.PIX()
        EMVCommands.V20.CHR::class -> EMVCommands.V20.CHR()
        EMVCommands.V21.SCR::class -> EMVCommands.V21.SCR()
        EMVCommands.V22.CHR::class -> EMVCommands.V22.CHR()
        EMVCommands.Shared.OPN::class -> EMVCommands.Shared.OPN()
        EMVCommands.Shared.DWK::class -> EMVCommands.Shared.DWK()
        EMVCommands.Shared.CKE::class -> EMVCommands.Shared.CKE()
        EMVCommands.Shared.CLO::class -> EMVCommands.Shared.CLO()
        EMVCommands.Shared.CPS::class -> EMVCommands.Shared.CPS()
        EMVCommands.Shared.DSA::class -> EMVCommands.Shared.DSA()
        EMVCommands.Shared.DSP::class -> EMVCommands.Shared.DSP()
        EMVCommands.Shared.END::class -> EMVCommands.Shared.END()
        EMVCommands.Shared.GIN::class -> EMVCommands.Shared.GIN()
        EMVCommands.Shared.GPN::class -> EMVCommands.Shared.GPN()
        EMVCommands.Shared.GTK::class -> EMVCommands.Shared.GTK()
        EMVCommands.Shared.GTS::class -> EMVCommands.Shared.GTS()
        EMVCommands.Shared.RMC::class -> EMVCommands.Shared.RMC()
        EMVCommands.Shared.TLI::class -> EMVCommands.Shared.TLI()
        EMVCommands.Shared.TLR::class -> EMVCommands.Shared.TLR()
        EMVCommands.Shared.TLE::class -> EMVCommands.Shared.TLE()
        EMVCommands.Shared.TLX::class -> EMVCommands.Shared.TLX()
        EMVCommands.Shared.VOL::class -> EMVCommands.Shared.VOL()
        EMVCommands.Shared.VOI::class -> EMVCommands.Shared.VOI()
        EMVCommands.Shared.VTF::class -> EMVCommands.Shared.VTF()
        EMVCommands.Shared.VTS::class -> EMVCommands.Shared.VTS()
        EMVCommands.Shared.VTL::class -> EMVCommands.Shared.VTL()
        EMVCommands.Shared.TKN::class -> EMVCommands.Shared.TKN()
        EMVCommands.Shared.LGN::class -> EMVCommands.Shared.LGN()
        EMVCommands.Shared.DSB::class -> EMVCommands.Shared.DSB()
        EMVCommands.Shared.QRC::class -> EMVCommands.Shared.QRC()
        EMVCommands.Shared.VIX::class -> EMVCommands.Shared.VIX()
        EMVCommands.Shared.ECC::class -> EMVCommands.Shared.ECC()
        EMVCommands.Shared.FNC::class -> EMVCommands.Shared.FNC()
        EMVCommands.Shared.GCR::class -> EMVCommands.Shared.GCR()
        EMVCommands.Shared.GOC::class -> EMVCommands.Shared.GOC()
        EMVCommands.Shared.LOP::class -> EMVCommands.Shared.LOP()
        EMVCommands.Shared.CPF::class -> EMVCommands.Shared.CPF()
        EMVCommands.Shared.REP::class -> EMVCommands.Shared.REP()
        EMVCommands.Shared.GDU::class -> EMVCommands.Shared.GDU()
        EMVCommands.Shared.FPS::class -> EMVCommands.Shared.FPS()
        EMVCommands.Shared.FPF::class -> EMVCommands.Shared.FPF()
        EMVCommands.Shared.CSR::class -> EMVCommands.Shared.CSR()
        EMVCommands.Shared.SMS::class -> EMVCommands.Shared.SMS()
        EMVCommands.Shared.ECL::class -> EMVCommands.Shared.ECL()
        // Any command type without its own branch here yields null, so a new command class is only
        // built once a branch is added for it.
        EMVCommands.Shared.PPComp_Status::class -> EMVCommands.Shared.PPComp_Status()
        else -> null
    }
}
