/*
 * Rewrites six kinds of EMV command so that their acquirer or product-index fields carry a single
 * index taken from the statement tables in the database. Each call to run first works out that
 * index and stores it in finalIndex. It then picks an assemble method by command type. That method
 * builds a new command of the same type, copies the incoming fields and puts the index in place of
 * the acquirer or product prefixes. For GCR and TLI, the original acquirer is saved in the
 * gateway's realAcquirer before it is replaced. Commands of any other type are returned unchanged.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GCR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GTS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLI
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLX

class MultiSellerAssistant(
    private val database: Database,
    private val gateway: InternalEMVTerminalGateway,
) {

    private val configurationService = gateway.configurationService
    private val logService = gateway.logService

    /**
     * Shared between run and the assemble methods: run sets it on every call before dispatching,
     * and the assemble methods read it with !!, so they must only be reached through run.
     */
    private var finalIndex: Int? = null

    fun run(command: EMVCommand): EMVCommand {
        logService?.log("ZoopFoundationPlugin", "handleMultiSeller called")

        // When getFinalIndex gives null, the command goes back untouched and nothing is rewritten.
        finalIndex = getFinalIndex() ?: return command

        logService?.log("ZoopFoundationPlugin", "finalIndex: $finalIndex")

        return when (command) {
            is GCR -> assembleGCR(command)
            is GTS -> assembleGTS()
            is LOP -> assembleLOP(command)
            is TLI -> assembleTLI(command)
            is TLR -> assembleTLR(command)
            is TLX -> assembleTLX(command)
            else -> command
        }
    }

    /**
     * The terminal's own saved index wins; otherwise the next index after the last one saved in
     * the table is used, or 1 if there is none. For example, with no terminal index and 7 last
     * saved, the result is 8. A terminal index of 99, or 99 last saved, gives 1.
     */
    private fun getFinalIndex(): Int? {
        val currentIndexForTerminal = database.statement.currentIndexSavedForTerminal(configurationService?.session?.terminal ?: "")
        // The table-wide last index is looked up only when the terminal has no saved index, so the
        // logged lastIndexSaved equals the terminal index whenever that exists.
        val lastIndexSaved = currentIndexForTerminal ?: database.statement.lastTableIndexSaved()
        var index = currentIndexForTerminal ?: lastIndexSaved?.plus(1) ?: 1
        // A saved terminal index of 99, or a next index past 99, wraps back to 1
        if ((currentIndexForTerminal != null && index == 99) || index > 99) index = 1

        logService?.log("ZoopFoundationPlugin", "currentIndexForTerminal: $currentIndexForTerminal")
        logService?.log("ZoopFoundationPlugin", "lastIndexSaved: $lastIndexSaved")

        return index
    }

    /**
     * The incoming acquirer is saved to the gateway before the rebuilt command replaces it with
     * the index.
     */
    private fun assembleGCR(command: GCR): EMVCommand {
        gateway.realAcquirer = command.acquirer.invoke().toInt()

        val products = StringBuilder()
        // Products are treated as 4-character entries whose first two characters are an index;
        // each prefix is swapped for the new one. With index 8, "03120345" becomes "08120845".
        val productsList = command.products.invoke().chunked(4)
        // Pads to two digits but never truncates: 8 gives "08", while 123 stays "123" and
        // lengthens every entry.
        val indexPrefix = finalIndex.toString().padStart(2, '0')
        productsList.forEach {
            products.append(indexPrefix).append(it.substring(2))
        }

        // A fresh GCR is built so the incoming command is not modified; every field except
        // acquirer and products is copied as is.
        return GCR().apply {
            acquirer.invoke(finalIndex!!)
            AID.invoke(command.AID.invoke())
            amount.invoke(command.amount.invoke())
            transactionDate.invoke(command.transactionDate.invoke())
            transactionTime.invoke(command.transactionTime.invoke())
            lastTableLoadTimestamp.invoke(command.lastTableLoadTimestamp.invoke())
            this.products.invoke(products.toString())
            contactlessEnabled.invoke(command.contactlessEnabled.invoke())
        }
    }

    /**
     * Nothing from the incoming GTS is carried over; the new command holds only the index as its
     * locale.
     */
    private fun assembleGTS() = GTS().apply {
        locale.invoke(finalIndex!!)
    }

    private fun assembleLOP(command: LOP): EMVCommand {
        // Same 4-character prefix swap as in GCR, done for credit and debit lists separately.
        // Kotlin's replaceFirst with String arguments is a literal match, and the first occurrence
        // of a chunk's own first two characters is at position 0, so only the prefix changes:
        // "0512" with index 8 becomes "0812".
        val cpList = command.creditProducts.invoke().chunked(4)
        val finalCreditProducts = StringBuilder()
        cpList.forEach {
            val replace = it.substring(0, 2)
            finalCreditProducts.append(it.replaceFirst(replace, finalIndex.toString().padStart(2, '0')))
        }
        val dpList = command.debitProducts.invoke().chunked(4)
        val finalDebitProducts = StringBuilder()
        dpList.forEach {
            val replace = it.substring(0, 2)
            finalDebitProducts.append(it.replaceFirst(replace, finalIndex.toString().padStart(2, '0')))
        }

        // The length fields are copied unchanged, so they match the rewritten lists only while the
        // index pads to exactly two characters.
        return LOP().apply {
            this.creditProductsLength.invoke(command.creditProductsLength.invoke())
            this.creditProducts.invoke(finalCreditProducts.toString())
            this.debitProductsLength.invoke(command.debitProductsLength.invoke())
            this.debitProducts.invoke(finalDebitProducts.toString())
        }
    }

    private fun assembleTLI(command: TLI): EMVCommand {
        // The real acquirer is kept in the gateway before the new TLI carries the index instead.
        gateway.realAcquirer = command.acquirer.invoke().toInt()

        return TLI().apply {
            acquirer.invoke(finalIndex!!)
            timestamp.invoke(command.timestamp.invoke())
        }
    }

    /**
     * Every field is copied unchanged except acquirer, which takes the index.
     */
    private fun assembleTLR(command: TLR) = TLR().apply {
        length.invoke(command.length.invoke())
        position.invoke(command.position.invoke())
        bcSize.invoke(command.bcSize.invoke())
        tableId.invoke(command.tableId.invoke())
        acquirer.invoke(finalIndex!!)
        registryId.invoke(command.registryId.invoke())
        aidSize.invoke(command.aidSize.invoke())
        aid.invoke(command.aid.invoke())
        applicationType.invoke(command.applicationType.invoke())
        applicationAcqName.invoke(command.applicationAcqName.invoke())
        emvApplicationPattern.invoke(command.emvApplicationPattern.invoke())
        applicationVersionNumber1.invoke(command.applicationVersionNumber1.invoke())
        applicationVersionNumber2.invoke(command.applicationVersionNumber2.invoke())
        applicationVersionNumber3.invoke(command.applicationVersionNumber3.invoke())
        terminalCountryCode.invoke(command.terminalCountryCode.invoke())
        transactionCurrencyCode.invoke(command.transactionCurrencyCode.invoke())
        transactionCurrencyExponent.invoke(command.transactionCurrencyExponent.invoke())
        merchantIdentifier.invoke(command.merchantIdentifier.invoke())
        merchantCategoryCode.invoke(command.merchantCategoryCode.invoke())
        terminalId.invoke(command.terminalId.invoke())
        terminalCapabilities.invoke(command.terminalCapabilities.invoke())
        additionalTerminalCapabilities.invoke(command.additionalTerminalCapabilities.invoke())
        terminalType.invoke(command.terminalType.invoke())
        terminalActionCodeDefault.invoke(command.terminalActionCodeDefault.invoke())
        terminalActionCodeDenial.invoke(command.terminalActionCodeDenial.invoke())
        terminalActionCodeOnline.invoke(command.terminalActionCodeOnline.invoke())
        terminalFloorLimit.invoke(command.terminalFloorLimit.invoke())
        transactionCategoryCode.invoke(command.transactionCategoryCode.invoke())
        contactlessAction.invoke(command.contactlessAction.invoke())
        terminalHandlingCapacityForReferredAID.invoke(command.terminalHandlingCapacityForReferredAID.invoke())
        terminalReaderCtlsTransactionLimit.invoke(command.terminalReaderCtlsTransactionLimit.invoke())
        terminalReaderCtlsTransactionFloorLimit.invoke(command.terminalReaderCtlsTransactionFloorLimit.invoke())
        terminalReaderCVMRequiredLimit.invoke(command.terminalReaderCVMRequiredLimit.invoke())
        payPassMagStripeApplicationVersionNumber.invoke(command.payPassMagStripeApplicationVersionNumber.invoke())
        ctlsApplicationSelectionMethod.invoke(command.ctlsApplicationSelectionMethod.invoke())
        tdol.invoke(command.tdol.invoke())
        ddol.invoke(command.ddol.invoke())
        authorizationResponseCodes.invoke(command.authorizationResponseCodes.invoke())
        terminalActionCodeCtlsDefault.invoke(command.terminalActionCodeCtlsDefault.invoke())
        terminalActionCodeCtlsDenial.invoke(command.terminalActionCodeCtlsDenial.invoke())
        terminalActionCodeCtlsOnline.invoke(command.terminalActionCodeCtlsOnline.invoke())
        requiredEmvFlagsSize.invoke(command.requiredEmvFlagsSize.invoke())
        optionalSize.invoke(command.optionalSize.invoke())
    }

    /**
     * As with TLR, only acquirer is replaced by the index; the CAPK fields and checksums are
     * copied as they came.
     */
    private fun assembleTLX(command: TLX) = TLX().apply {
        position.invoke(command.position.invoke())
        bcSize.invoke(command.bcSize.invoke())
        tableId.invoke(command.tableId.invoke())
        acquirer.invoke(finalIndex!!)
        registryId.invoke(command.registryId.invoke())
        registeredAppProviderId.invoke(command.registeredAppProviderId.invoke())
        capkidx.invoke(command.capkidx.invoke())
        bcIgnored.invoke(command.bcIgnored.invoke())
        capkExponentSize.invoke(command.capkExponentSize.invoke())
        capkExponent.invoke(command.capkExponent.invoke())
        capkModulusSize.invoke(command.capkModulusSize.invoke())
        capkModulus.invoke(command.capkModulus.invoke())
        checkSumStatus.invoke(command.checkSumStatus.invoke())
        checkSumPubKey.invoke(command.checkSumPubKey.invoke())
        bcUnusable.invoke(command.bcUnusable.invoke())
    }

}
