/*
 * Reads the display_on_pin_pad flag that the DisplayOnPinPad builder writes back out of a Request,
 * under the same key.
 */
@file:JvmName("DisplayOnPinPadKt")

package com.welvetix.pos.desktop.requestField

import com.welvetix.pos.type.Request

private const val DISPLAY_ON_PIN_PAD_REQUEST_FIELD__VALUE = "display_on_pin_pad"

/**
 * @return
 * - This request field, if it was passed in the request
 */
fun Request.displayOnPinPad(): Boolean? {
    // The null default makes an absent field come back as null rather than false.
    return this.opt(DISPLAY_ON_PIN_PAD_REQUEST_FIELD__VALUE, null)
}
