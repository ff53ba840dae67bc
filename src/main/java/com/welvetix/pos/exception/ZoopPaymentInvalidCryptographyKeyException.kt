/*
 * Payment failure for an invalid cryptography key, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidCryptographyKeyException(override val message: String = "invalid cryptography's key") : ZoopPaymentException(message)
