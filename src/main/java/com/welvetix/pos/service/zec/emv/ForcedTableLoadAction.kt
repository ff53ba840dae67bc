/*
 * Reacts only to an LOP command by resetting the owning gateway between a timeout reset and a
 * timeout sign, always returning null.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.type.CoTimeout

internal class ForcedTableLoadAction(
    private val timeout: CoTimeout,
    private val owner: InternalSmartEMVTerminalGateway
) : suspend (Any?) -> Any? {
    override suspend fun invoke(command: Any?): Any? {
        // The timeout reset runs for every command, even when it is not LOP.
        timeout.reset()
        if (command !is LOP) {
            return null
        }
        owner.resetGateway()
        timeout.sign()
        return null
    }

}
