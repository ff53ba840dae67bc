/*
 * Payment exception whose message defaults to "unavailable institution" and overrides the
 * inherited message property.
 */
package com.welvetix.pos.exception

class ZoopPaymentUnavailableInstitutionException(override val message: String = "unavailable institution") : ZoopPaymentException(message)
