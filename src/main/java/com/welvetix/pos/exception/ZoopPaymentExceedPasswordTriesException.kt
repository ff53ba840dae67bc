/*
 * Payment failure for too many password attempts, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentExceedPasswordTriesException(override val message: String = "exceeded password tries") : ZoopPaymentException(message)
