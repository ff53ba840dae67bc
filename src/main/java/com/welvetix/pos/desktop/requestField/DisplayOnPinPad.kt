/*
 * Adds a chainable displayOnPinPad setter to a Builder, storing the flag under display_on_pin_pad
 * and casting back to T.
 */
package com.welvetix.pos.desktop.requestField

import com.welvetix.pos.type.Builder

interface DisplayOnPinPad<T : Builder> : Builder {
    fun displayOnPinPad(enable: Boolean) = apply {
        fields["display_on_pin_pad"] = enable
    } as T
}
