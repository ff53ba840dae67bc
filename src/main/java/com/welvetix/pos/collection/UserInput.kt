/*
 * Collects one typed value from the user: getInput resets the shared timeout and waits on it,
 * while input or cancel stores the value, or null, before signalling.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.TimeoutManager

class UserInput(private val type: UserInputType, private val timeoutInMilliseconds: Long = 30000) {

    private val timeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()

    private var input: String? = null

    fun getType(): UserInputType {
        return type
    }

    fun input(input: String) {
        this.input = input
        timeout.sign()
    }

    fun cancel() {
        input = null
        timeout.sign()
    }

    suspend fun getInput(): String? {
        timeout.reset()
        timeout.waitForSignal()
        return input
    }

}
