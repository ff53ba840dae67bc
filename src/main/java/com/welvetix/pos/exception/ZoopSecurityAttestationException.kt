/*
 * Security exception whose message defaults to "attestation validation failed"; catching
 * ZoopSecurityException also catches it.
 */
package com.welvetix.pos.exception

class ZoopSecurityAttestationException(message: String = "attestation validation failed") : ZoopSecurityException(message)
