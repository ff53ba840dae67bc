/*
 * Records a QR code callback on a builder and reads it back from a request, with null as the
 * fallback. QRCodeData wraps the string handed to that callback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface QRCodeCallbackRequestField<T> : Builder {
    companion object GETTER {
        const val QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK: String = "qtcode_callback"

        @JvmStatic
        fun qrCodeCallback(request: Request): Callback<QRCodeData>? {
            return request.opt<Callback<QRCodeData>?>(QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

    /**
     * Returns the builder as T so calls chain.
     */
    fun qrCodeCallback(callback: Callback<QRCodeData>): T {
        this.fields[QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }

    data class QRCodeData(
        val data: String
    )
}
