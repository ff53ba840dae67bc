/*
 * Payment failure for an invalid authorization cycle, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidAuthorizationCycleException(override val message: String = "invalid authorization cycle") : ZoopPaymentException(message)
