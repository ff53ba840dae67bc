/*
 * Holds one immutable record of terminal and application settings, with its numeric fields typed
 * Long and its codes, limits and flags kept as String; it has no behaviour beyond what a Kotlin
 * data class generates.
 */
package com.welvetix.pos.service.datastore.storage

/**
 * Every property is a required val with no default, so callers must supply all arguments and use
 * copy() to change one. The generated equals and hashCode cover every field, so two records that
 * share an id but differ elsewhere are unequal. Limits such as terminalFloorLimit are Strings, so
 * comparing them numerically needs parsing.
 */
data class TLREntity(
        val id: Long,
        val position: Long,
        val bcSize: Long,
        val tableId: Long,
        val acquirer: Long,
        val registryId: Long,
        val aidSize: Long,
        val aid: String,
        val applicationType: Long,
        val applicationAcqName: String,
        val emvApplicationPattern: Long,
        val applicationVersionNumber1: String,
        val applicationVersionNumber2: String,
        val applicationVersionNumber3: String,
        val terminalCountryCode: Long,
        val transactionCurrencyCode: Long,
        val transactionCurrencyExponent: Long,
        val merchantIdentifier: String,
        val merchantCategoryCode: String,
        val terminalId: String,
        val terminalCapabilities: String,
        val additionalTerminalCapabilities: String,
        val terminalType: Long,
        val terminalActionCodeDefault: String,
        val terminalActionCodeDenial: String,
        val terminalActionCodeOnline: String,
        val terminalFloorLimit: String,
        val transactionCategoryCode: String,
        val contactlessAction: String,
        val terminalHandlingCapacityForReferredAID: Long,
        val terminalReaderCtlsTransactionLimit: String,
        val terminalReaderCtlsTransactionFloorLimit: String,
        val terminalReaderCVMRequiredLimit: String,
        val payPassMagStripeApplicationVersionNumber: String,
        val ctlsApplicationSelectionMethod: Long,
        val tDol: String,
        val dDol: String,
        val authorizationResponseCodes: String,
        val terminalActionCodeCtlsDefault: String,
        val terminalActionCodeCtlsDenial: String,
        val terminalActionCodeCtlsOnline: String,
        val RequiredEmvFlags: String,
        val optionalEmvFlags: String,
        val serialNumber: String,
        val realAcquirer: Long
)
