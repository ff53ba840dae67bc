/*
 * Payment failure for a non-registered institution, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentNonRegisteredInstitutionException(override val message: String = "not registered institution") : ZoopPaymentException(message)
