/*
 * Payment failure attributed to the issuer, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentIssuerException(override val message: String = "issuer") : ZoopPaymentException(message)
