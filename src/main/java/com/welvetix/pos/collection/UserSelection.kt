/*
 * Lets the user pick one of items: getSelected resets the shared timeout and waits on it, while
 * select or cancel stores the choice, or null, before signalling.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.TimeoutManager

class UserSelection<T>(
    val items: Iterable<T>,
    private val timeoutInMilliseconds: Long = 30000L
) {
    private val timeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()

    private var selectedItem: T? = null

    fun select(item: T) {
        this.selectedItem = item
        timeout.sign()
    }

    fun cancel() {
        selectedItem = null
        timeout.sign()
    }

    suspend fun getSelected(): T? {
        timeout.reset()
        timeout.waitForSignal()
        return selectedItem
    }
}
