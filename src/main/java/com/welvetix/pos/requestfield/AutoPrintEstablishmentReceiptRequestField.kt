/*
 * Sets and reads a flag for automatic printing of the establishment receipt.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface AutoPrintEstablishmentReceiptRequestField<T> : Builder {
    companion object GETTER {
        private const val AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST = "autoPrint"

        /**
         * Passes true as the fallback, so a request without this field reads as auto-print on.
         */
        @JvmStatic
        fun autoPrintEstablishmentReceipt(request: Request): Boolean =
            request.opt(AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST, true)
    }

    fun autoPrintEstablishmentReceipt(value: Boolean): T =
        fields.put(AUTO_PRINT_ESTABLISHMENT_RECEIPT_FIELD_REQUEST, value).let { this as T }
}
