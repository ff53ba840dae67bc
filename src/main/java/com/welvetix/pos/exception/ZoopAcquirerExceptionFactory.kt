/*
 * Maps an acquirer to its exception factory; the when has only a REDE branch, so any new Acquirer
 * entry must get a branch here.
 */
package com.welvetix.pos.exception

import com.welvetix.pos.exception.factory.RedeExceptionFactory
import com.welvetix.pos.type.Acquirer

internal sealed class ZoopAcquirerExceptionFactory {
	companion object {
		fun create(acquirer: Acquirer): AcquirerExceptionFactory = when (acquirer) {
			Acquirer.REDE -> RedeExceptionFactory()
		}
	}
}
