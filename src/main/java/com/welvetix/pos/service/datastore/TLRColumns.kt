/*
 * Text keys naming each field of a TLR table record, from its position and table id through EMV
 * application data, terminal limits and action codes, to the terminal serial number and acquirer.
 */
package com.welvetix.pos.service.datastore

/**
 * Each value is a compile-time constant inlined at its uses. Renaming a constant leaves every key
 * unchanged, while editing its text changes the key everywhere it is used.
 */
internal object TLRColumns {
    const val ID = "id"
    const val POSITION = "position"
    const val BC_SIZE = "bcSize"
    const val TABLE_ID = "tableId"
    const val ACQUIRER = "acquirer"
    const val REGISTRY_ID = "registryId"
    const val AID_SIZE = "aidSize"
    const val AID = "aid"
    const val APP_TYPE = "applicationType"
    const val APP_ACQ_NAME = "applicationAcqName"
    const val EMV_APP_PATTERN = "emvApplicationPattern"
    /**
     * Three separate keys, one for each application version number slot.
     */
    const val APP_VERSION_NUMBER1 = "applicationVersionNumber1"
    const val APP_VERSION_NUMBER2 = "applicationVersionNumber2"
    const val APP_VERSION_NUMBER3 = "applicationVersionNumber3"
    const val TERMINAL_COUNTRY_CODE = "terminalCountryCode"
    const val TRANSACTION_CURRENCY_CODE = "transactionCurrencyCode"
    const val TRANSACTION_CURRENCY_EXP = "transactionCurrencyExponent"
    const val MERCHANT_ID = "merchantIdentifier"
    const val MERCHANT_CAT_CODE = "merchantCategoryCode"
    const val TERMINAL_ID = "terminalId"
    const val TERMINAL_CAPABILITIES = "terminalCapabilities"
    const val ADD_TERMINAL_CAPABILITIES = "additionalTerminalCapabilities"
    const val TERMINAL_TYPE = "terminalType"
    const val TERMINAL_ACTION_CODE_DEFAULT = "terminalActionCodeDefault"
    const val TERMINAL_ACTION_CODE_DENIAL = "terminalActionCodeDenial"
    const val TERMINAL_ACTION_CODE_ONLINE = "terminalActionCodeOnline"
    const val TERMINAL_FLOOR_LIMIT = "terminalFloorLimit"
    const val TRANSACTION_CATEGORY_CODE = "transactionCategoryCode"
    const val CONTACTLESS_ACTION = "contactlessAction"
    const val TERMINAL_HANDLING_REF_AID = "terminalHandlingCapacityForReferredAID"
    /**
     * The short names abbreviate, and the values spell out transaction limit, transaction floor
     * limit and CVM required limit.
     */
    const val TERMINAL_READER_CTLS_T_LIMIT = "terminalReaderCtlsTransactionLimit"
    const val TERMINAL_READER_CTLS_F_LIMIT = "terminalReaderCtlsTransactionFloorLimit"
    const val TERMINAL_READER_CVM_REQ_LIMIT = "terminalReaderCVMRequiredLimit"
    const val PAY_PASS_MAGSTRIPE = "payPassMagStripeApplicationVersionNumber"
    const val CTLS_APP_SELECTION = "ctlsApplicationSelectionMethod"
    const val T_DOL = "tDol"
    const val D_DOL = "dDol"
    const val AUTO_RESP_CODES = "authorizationResponseCodes"
    const val TERMINAL_AC_CODE_CTLS_DEFAULT = "terminalActionCodeCtlsDefault"
    const val TERMINAL_AC_CODE_CTLS_DENIAL = "terminalActionCodeCtlsDenial"
    const val TERMINAL_AC_CODE_CTLS_ONLINE = "terminalActionCodeCtlsOnline"
    /**
     * Only this value starts with a capital letter, so any code that matches keys by exact text
     * must use it as written.
     */
    const val REQ_EMV_FLAGS = "RequiredEmvFlags"
    const val OPT_EMV_FLAGS = "optionalEmvFlags"
    const val SERIAL_NUMBER = "serialNumber"
    const val REAL_ACQ = "realAcquirer"
}
