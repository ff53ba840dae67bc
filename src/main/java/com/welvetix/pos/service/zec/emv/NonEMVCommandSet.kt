/*
 * Groups command classes from the EMVCommands hierarchy into fixed sets, so a command's class can
 * be looked up with set membership. A lookup with an object's ::class matches only that exact
 * class, not a subclass. Some sets share members, so one command can fall into more than one
 * group.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

/**
 * Sets of command classes, used to check which member of the sealed
 * EMVCommands hierarchy a received command belongs to.
 */
 val MessageCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.Shared.DSA::class,
	EMVCommands.Shared.DSP::class,
	EMVCommands.Shared.DSB::class
)

 /**
  * LOP is also in MultiSellerCommandSet, so a LOP command matches both sets.
  */
 val KnownCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.Shared.CPS::class,
	EMVCommands.Shared.CPF::class,
	EMVCommands.Shared.VTS::class,
	EMVCommands.Shared.VTF::class,
	EMVCommands.Shared.LOP::class,
	EMVCommands.Shared.END::class,
	EMVCommands.Shared.ECC::class,
	EMVCommands.Shared.VTL::class,
	EMVCommands.Shared.CSR::class,
	EMVCommands.Shared.SMS::class,
	EMVCommands.Shared.ECL::class
)

 val SuperChargeCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.Shared.FPS::class,
	EMVCommands.Shared.FPF::class
)

 val UnexpectedSuperChargeCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.Shared.RMC::class
)

 val MultiSellerCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.Shared.GCR::class,
	EMVCommands.Shared.LOP::class,
	EMVCommands.Shared.GTS::class,
	EMVCommands.Shared.TLI::class,
	EMVCommands.Shared.TLR::class,
	EMVCommands.Shared.TLX::class
)

 /**
  * Mixes version-specific PIX, CHR and SCR classes with the shared VOL class.
  */
 val FirstCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.V1.PIX::class,
	EMVCommands.V4.PIX::class,
	EMVCommands.V5.PIX::class,
	EMVCommands.V6.PIX::class,
	EMVCommands.V20.CHR::class,
	EMVCommands.V21.SCR::class,
	EMVCommands.V22.CHR::class,
	EMVCommands.V23.SCR::class,
	EMVCommands.V24.SCR::class,
	EMVCommands.V25.SCR::class,
	EMVCommands.Shared.VOL::class
)

 /**
  * Every class here is also in FirstCommandSet, so these commands match both sets.
  */
 val FirstSuperchargeCommandSet: Set<KClass<*>> = setOf(
	EMVCommands.V21.SCR::class,
	EMVCommands.V23.SCR::class,
	EMVCommands.V24.SCR::class,
	EMVCommands.V25.SCR::class
)
