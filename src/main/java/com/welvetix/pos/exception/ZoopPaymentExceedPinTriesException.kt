/*
 * Payment failure for too many PIN attempts, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentExceedPinTriesException(override val message: String = "exceeded pin tries") : ZoopPaymentException(message)
