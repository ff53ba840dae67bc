/*
 * Data class holding the appError and mPOSError strings, compared by value.
 */
package com.welvetix.pos.service.zec.emv

data class ErrorMessage(
        val appError: String,
        val mPOSError: String
)
