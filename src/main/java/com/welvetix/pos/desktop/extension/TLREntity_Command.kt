/*
 * Fills a TLREntity from the readers of an EMVCommands.Shared.TLR command, one entity field per
 * command method, and then adds the terminal serial and the real acquirer code, which come from
 * the arguments rather than the command. The entity is changed in place and returned, so callers
 * can chain further calls or persist it directly.
 */
package com.welvetix.pos.desktop.extension

import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.service.zec.emv.EMVCommands

/**
 * apply mutates the receiver and returns that same instance, so any values already on the entity
 * that are not assigned below are kept.
 */
internal fun TLREntity.fromCommand(command: EMVCommands.Shared.TLR, terminal: String, realAcq: Int?) = this.apply {
    position = command.position().toInt()
    bcSize = command.bcSize().toInt()
    tableId = command.tableId().toInt()
    acquirer = command.acquirer().toInt()
    registryId = command.registryId().toInt()
    aidSize = command.aidSize().toInt()
    aid = command.aid()
    applicationType = command.applicationType().toInt()
    applicationAcqName = command.applicationAcqName()
    emvApplicationPattern = command.emvApplicationPattern().toInt()
    applicationVersionNumber1 = command.applicationVersionNumber1()
    applicationVersionNumber2 = command.applicationVersionNumber2()
    applicationVersionNumber3 = command.applicationVersionNumber3()
    terminalCountryCode = command.terminalCountryCode().toInt()
    transactionCurrencyCode = command.transactionCurrencyCode().toInt()
    transactionCurrencyExponent = command.transactionCurrencyExponent().toInt()
    merchantIdentifier = command.merchantIdentifier()
    merchantCategoryCode = command.merchantCategoryCode()
    terminalId = command.terminalId()
    terminalCapabilities = command.terminalCapabilities()
    additionalTerminalCapabilities = command.additionalTerminalCapabilities()
    terminalType = command.terminalType().toInt()
    terminalActionCodeDefault = command.terminalActionCodeDefault()
    terminalActionCodeDenial = command.terminalActionCodeDenial()
    terminalActionCodeOnline = command.terminalActionCodeOnline()
    terminalFloorLimit = command.terminalFloorLimit()
    transactionCategoryCode = command.transactionCategoryCode()
    contactlessAction = command.contactlessAction()
    terminalHandlingCapacityForReferredAID = command.terminalHandlingCapacityForReferredAID().toInt()
    terminalReaderCtlsTransactionLimit = command.terminalReaderCtlsTransactionLimit()
    terminalReaderCtlsTransactionFloorLimit = command.terminalReaderCtlsTransactionFloorLimit()
    terminalReaderCVMRequiredLimit = command.terminalReaderCVMRequiredLimit()
    payPassMagStripeApplicationVersionNumber = command.payPassMagStripeApplicationVersionNumber()
    ctlsApplicationSelectionMethod = command.ctlsApplicationSelectionMethod().toInt()
    // The lowercase command readers tdol and ddol feed the camel-cased tDol and dDol fields.
    tDol = command.tdol()
    dDol = command.ddol()
    authorizationResponseCodes = command.authorizationResponseCodes()
    terminalActionCodeCtlsDefault = command.terminalActionCodeCtlsDefault()
    terminalActionCodeCtlsDenial = command.terminalActionCodeCtlsDenial()
    terminalActionCodeCtlsOnline = command.terminalActionCodeCtlsOnline()
    // These two fields are filled from requiredEmvFlagsSize() and optionalSize(), not from readers
    // with matching names.
    requiredEmvFlags = command.requiredEmvFlagsSize()
    optionalEmvFlags = command.optionalSize()
    // The serial is always the terminal argument, and a null realAcq is stored as 0, so
    // realAcquirer is never null on the entity.
    serialNumber = terminal
    realAcquirer = realAcq ?: 0
}
