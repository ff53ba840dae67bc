/*
 * Payment failure for an invalid establishment, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidEstablishmentException(override val message: String = "invalid establishment") : ZoopPaymentException(message)
