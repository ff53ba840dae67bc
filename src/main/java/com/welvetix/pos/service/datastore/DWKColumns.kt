/*
 * Text keys for a DWK record's id, encryption mode and public key.
 */
package com.welvetix.pos.service.datastore

internal object DWKColumns {
    const val ID = "id"
    const val ENCRYPTION_MODE = "encryptionMode"
    const val PUBLIC_KEY = "publicKey"
    const val PUBLIC_KEY_EXPONENT = "publicKeyExponent"
}
