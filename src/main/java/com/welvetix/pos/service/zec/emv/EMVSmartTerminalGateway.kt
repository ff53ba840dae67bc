/*
 * An abstract EMV terminal gateway that holds mutable session state: DWK key data, LOP credit and
 * debit product lists, table records and the amount and installments the user entered. Any code
 * can set these public fields. Subclasses check hasNeededData before relying on the key, product
 * and table data.
 */
package com.welvetix.pos.service.zec.emv

abstract class EMVSmartTerminalGateway : EMVTerminalGateway() {

    var dwk: DWKData? = null
    var lop: LOPData? = null
    var tableRecord: Iterable<TableRecord>? = null
    var paymentStartedByCardInserted = false
    var userInputAmount: Long? = null
    var userInputInstallments: Long? = null
    var isCreditWithInstallments: Boolean = false

    data class DWKData(val encryptionMode: Int, val publicKey: String, val publicKeyExponent: String)

    data class LOPData(
        val creditProductsLength: Int,
        val creditProducts: String,
        val debitProductsLength: Int,
        val debitProducts: String
    )

    data class TableRecord(
        val registryId: Int,
        val requiredEmvTags: String,
        val optionalEmvTags: String?,
        val contactlessEnabled: Boolean,
        val acquirer: String,
        val aidSize: Int,
        val aid: String,
        val applicationType: String,
        val realAcquirer: Int
    )

    /**
     * This is true only when dwk, lop and tableRecord are all set and tableRecord has at least one
     * element; count() iterates the whole Iterable to decide. Because tableRecord is a public var,
     * it can't be smart-cast, so it is read again with safe calls, and a null there gives false.
     */
    protected val hasNeededData: Boolean
        get() =
            if (dwk != null && lop != null && tableRecord != null) {
                tableRecord?.count()?.let {
                    it != 0
                } ?: false
            } else false

}
