/*
 * Passes a CVV from the input side to a suspended reader. inputCvv or cancel writes the shared cvv
 * field, set to null on cancel, before signalling the timeout, so getCVV returns that value after
 * its wait ends.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.CoTimeout
import com.welvetix.pos.type.TimeoutManager

/**
 *  Component used to coordinate cvv card input.
 *  It suspends the waiting code
 *  (@see getCVV() method) while no signal is emitted.
 *
 *  @param timeoutInMilliseconds Timeout for cvv to be collected.
 *
 */
internal class CvvInput(
    private val timeoutInMilliseconds: Long = 30000
) {
    private val timeout: CoTimeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()
    private var cvv: String? = null

    fun inputCvv(data: String) {
        cvv = data
        timeout.sign()
    }
    fun cancel() {
        cvv = null
        timeout.sign()
    }

    suspend fun getCVV(): String? {
        timeout.waitForSignal()
        return this.cvv
    }
}
