/*
 * Holds one record of EMV application parameters for a single AID, as a mutable data class that
 * the datastore persists through its Entity and Id annotations. Contact and contactless settings
 * sit side by side in the same record: there are separate default, denial and online action codes
 * for each interface, and three application version numbers. Amounts, limits, capabilities and
 * action codes are kept as strings, while codes and identifiers are kept as integers. An instance
 * built with no arguments has a null id, -1 in every Int field and an empty string in every String
 * field, so any field left unset keeps that value when stored.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/**
 * Every property is in the primary constructor, so the generated equals, hashCode, toString and
 * copy cover all of them, including id. Two records with identical parameters but different ids
 * are therefore not equal, and copy() keeps the same id unless a new one is passed. All properties
 * are var, so changing one after the object has been put into a hash-based set or map changes its
 * hashCode, and later lookups for that object can fail. The id field is the only nullable property
 * and the only one marked with the datastore Id annotation.
 */
@Entity
data class TLREntity(

    @com.welvetix.pos.service.datastore.annotation.Id
    var id: Int? = null,

    var position: Int = -1,

    var bcSize: Int = -1,

    /**
     * Icaro application id
     */
    var tableId: Int = -1,

    /**
     * Zoop acquirer id
     */
    var acquirer: Int = -1,

    /**
     * TABLE_EMV
     */
    var registryId: Int = -1,

    var aidSize: Int = -1,

    /**
     * EMV AID (4F)
     */
    var aid: String = "",

    /**
     * Zoop application type
     */
    var applicationType: Int = -1,

    /**
     * Icaro application name (vendor, flags, id)
     */
    var applicationAcqName: String = "",

    /**
     * EMV ISO code
     */
    var emvApplicationPattern: Int = -1,

    /**
     * EMV Application version number contact (9F09)
     */
    var applicationVersionNumber1: String = "",

    /**
     * EMV Application version number contactless (9F09)
     */
    var applicationVersionNumber2: String = "",

    /**
     * EMV Application version number visa (9F09)
     */
    var applicationVersionNumber3: String = "",

    /**
     * EMV Country code (9F1A)
     */
    var terminalCountryCode: Int = -1,

    /**
     * EMV Transaction currency code (5F2A)
     */
    var transactionCurrencyCode: Int = -1,

    /**
     * EMV Transaction currency exponent (5F36)
     */
    var transactionCurrencyExponent: Int = -1,

    /**
     * Acquirer merchant identifier
     */
    var merchantIdentifier: String = "",

    /**
     * Acquirer merchant category code
     */
    var merchantCategoryCode: String = "",

    /**
     * Acquirer terminal identifier
     */
    var terminalId: String = "",

    /**
     * EMV Terminal capabilities (9F33)
     */
    var terminalCapabilities: String = "",

    /**
     * EMV Additional terminal capabilities (9F40)
     */
    var additionalTerminalCapabilities: String = "",

    /**
     * EMV Terminal type (9F35)
     */
    var terminalType: Int = -1,

    /**
     * EMV Terminal action code default
     */
    var terminalActionCodeDefault: String = "",

    /**
     * EMV Terminal action code denial
     */
    var terminalActionCodeDenial: String = "",

    /**
     * EMV Terminal action code online
     */
    var terminalActionCodeOnline: String = "",

    /**
     * EMV Terminal floor limit (9F1B)
     */
    var terminalFloorLimit: String = "",

    /**
     * EMV Terminal transaction category code (9F53)
     */
    var transactionCategoryCode: String = "",

    /**
     * Reader contactless action (contactless flags and values)
     */
    var contactlessAction: String = "",

    /**
     * EMV Terminal Handling Capacity for Referred AID
     */
    var terminalHandlingCapacityForReferredAID: Int = -1,

    /**
     * EMV Terminal Contactless Reader CTLS Transaction Limit (DF8124)
     */
    var terminalReaderCtlsTransactionLimit: String = "",

    /**
     * EMV Terminal Contactless Reader CTLS Transaction Floor Limit (DF8123)
     */
    var terminalReaderCtlsTransactionFloorLimit: String = "",

    /**
     * EMV Terminal Contactless Reader CVM Required Limit (DF8126)
     */
    var terminalReaderCVMRequiredLimit: String = "",

    /**
     * EMV Terminal Contactless Application Version Number (9F6D)
     */
    var payPassMagStripeApplicationVersionNumber: String = "",

    /**
     * EMV Contactless Application Selection Method (ICARO)
     */
    var ctlsApplicationSelectionMethod: Int = -1,

    /**
     * EMV Default TDOL
     */
    var tDol: String = "",

    /**
     * EMV Default DDOL
     */
    var dDol: String = "",

    /**
     * EMV List of Authorization Response Codes
     */
    var authorizationResponseCodes: String = "",

    /**
     * EMV Terminal Action Code CTLS Default
     */
    var terminalActionCodeCtlsDefault: String = "",

    /**
     * EMV Terminal Action Code CTLS Denial
     */
    var terminalActionCodeCtlsDenial: String = "",

    /**
     * EMV Terminal Action Code CTLS Online
     */
    var terminalActionCodeCtlsOnline: String = "",

    /**
     * ICARO Required Emv Flags
     */
    var requiredEmvFlags: String = "",
    /**
     * ICARO Optional Emv Flags
     */
    var optionalEmvFlags: String = "",

    /**
     * Param serial number
     */
    var serialNumber: String = "",

    /**
     * Acquirer store id when this aid applies to a Bandera Application
     */
    var realAcquirer: Int = -1
)
