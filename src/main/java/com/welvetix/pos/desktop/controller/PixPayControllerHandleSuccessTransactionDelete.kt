package com.welvetix.pos.desktop.controller

/**
 * Deletes the QR code image file from the PIN Pad after a successful transaction.
 */
internal val PixPayController.deleteQrCodeAfterSuccessTransaction: suspend () -> Unit
    get() = ::deleteQrCodeImageFileFromPinPad
