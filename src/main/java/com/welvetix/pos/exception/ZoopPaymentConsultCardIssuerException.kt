/*
 * Payment failure raised for consulting the card issuer; the message property is a non-null String
 * defaulting to "consult card issuer".
 */
package com.welvetix.pos.exception

class ZoopPaymentConsultCardIssuerException(override val message: String = "consult card issuer") : ZoopPaymentException(message)
