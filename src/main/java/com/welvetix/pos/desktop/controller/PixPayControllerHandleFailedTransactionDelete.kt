package com.welvetix.pos.desktop.controller

/**
 * Deletes the QR code image file from the PIN Pad after a failed transaction.
 */
internal val PixPayController.deleteQrCodeAfterFailedTransaction: suspend () -> Unit
    get() = ::deleteQrCodeImageFileFromPinPad
