/*
 * Describes a DWKEntity table row whose id defaults to ID "0", with -1 and empty strings as unset
 * values.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

@Entity
data class DWKEntity(
    var id: String = ID,
    var encryptionMode: Int = -1,
    var publicKey: String = "",
    var publicKeyExponent: String = ""
) {
    companion object {
        @JvmStatic
        val ID: String = "0"
    }
}
