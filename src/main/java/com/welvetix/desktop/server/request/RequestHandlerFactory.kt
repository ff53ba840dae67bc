/*
 * Builds a new request handler for a request type, passing it the raw message string.
 */
package com.welvetix.desktop.server.request

object RequestHandlerFactory {
    /**
     * UNKNOWN, VOID_SELECT, ABORT, INVALID_REQUEST and BUSY_SERVER have no handler here and return
     * null, so callers must handle a missing handler.
     */
    fun make(requestType: RequestType, message: String): BaseRequest? {
        return when (requestType) {
            RequestType.INITIALIZE -> InitializationRequest(message)
            RequestType.ACTIVATION -> ActivationRequest(message)
            RequestType.TABLE_LOAD -> TableLoadRequest(message)
            RequestType.PAYMENT -> PaymentRequest(message)
            RequestType.PIX -> PixPaymentRequest(message)
            RequestType.PINPAD -> PinPadStatusRequest(message)
            RequestType.ZOOP_KEY -> ZoopKeyStatusRequest(message)
            RequestType.VOID -> VoidRequest(message)
            RequestType.SYSTEM_RESTORE -> SystemRestoreRequest(message)
            RequestType.WEBHOOK -> WebhookRequest(message)
            else -> null
        }
    }
}
