/*
 * Runs the chip-card steps of a smart EMV payment on top of an internal EMV gateway. It builds a
 * GCR get-card command from the stored super-charge command, the payment type and the table
 * records, then runs a GOC go-on-chip step and checks the card's expiration date. The steps share
 * state through fields: superChargeCommand and getTimeStampOutput must be set before getGcrCommand
 * runs, gateway must be set before executeGoOnChipFlow runs, and goOnChipOutput is written by that
 * flow. Failures are shown on the terminal as CPF messages through gateway.dryRun. Small
 * predicates sort PinPadError values into fallback and retry groups.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.Option
import com.welvetix.pos.utils.ExpirationDateService

class InternalSmartEMVTerminalGateway : EMVSmartTerminalGateway() {

  private var logService: LogService? = null
  private val expirationDateService = ExpirationDateService()
  lateinit var gateway: InternalEMVTerminalGateway

  private lateinit var superChargeCommand: EMVCommands.V25.SCR

  private var applicationType: Int = 0

  private val converter = EMVToPinPadCommandConverter()

  private lateinit var goOnChipOutput: String

  private lateinit var getTimeStampOutput: String

  var isMagstripe = false

  private fun getGcrCommand(
    acquirer: Int,
    paymentType: Int,
    enableContactless: Boolean = true,
    masterCardNewDebit: Boolean,
  ): PinPadCommand {
    // A product list is built only when the payment did not start with an inserted card. Otherwise
    // an empty list is sent and the AID becomes 99 instead of 0.
    val productList =
      if (!this.paymentStartedByCardInserted) {
        assembleGCRProductList(paymentType, masterCardNewDebit)
      } else ""
    val dateAndTime = getCurrentDateAndTime()
    val aid = if (!this.paymentStartedByCardInserted) 0 else 99

    val gcr = EMVCommands.Shared.GCR().also {
        it.AID(aid)
        it.acquirer(acquirer)
        it.amount(superChargeCommand.amount())
        it.products(productList)
        it.transactionDate(dateAndTime.first.toInt())
        it.transactionTime(dateAndTime.second.toInt())
        // Only the first 10 characters of the timestamp output are used, so that output must be at
        // least 10 characters long and numeric, or substring or toLong throws.
        it.lastTableLoadTimestamp(getTimeStampOutput.substring(0, 10).toLong())
        it.contactlessEnabled(
          if (!enableContactless) 0 else {
            // The flag is 1 only when the caller allows contactless and at least one table record
            // enables it. tableRecord is dereferenced only on this branch.
            if (tableRecord!!.any { it.contactlessEnabled }) 1 else 0
          },
        )
      }
    return converter.convert(gcr)
  }

  private fun String.track2FromOutput(): String {
    // The two characters at positions 87 and 88 give the track 2 length. For example, "37" there
    // returns the 37 characters starting at position 89.
    val track2Size = substring(87, 89).toInt()
    return substring(89, 89 + track2Size)
  }

  private fun assembleGCRProductList(paymentType: Int, masterCardNewDebit: Boolean): String {
    logService?.log("ZoopFoundationPlugin", "assembleGCRProductList")

    val productListByOption =
      if (paymentType == Option.DEBIT.code) {
        this.lop!!.debitProducts
      } else this.lop!!.creditProducts

    val finalProductSet =
      parseProductList(productListByOption)

    this.tableRecord?.forEach { record ->
      val productTag = record.acquirer + record.registryId
      // The AID is cut to aidSize * 2 characters, so an aidSize of 7 keeps the first 14
      // characters.
      val aid = record.aid.substring(0, record.aidSize * 2)
      if (
        shouldProductBeIgnoredInGcr(
          aid,
          applicationType = record.applicationType,
          paymentType,
          masterCardNewDebit,
        )
      ) {
        logService?.log("ZoopFoundationPlugin", "Ignoring AIDs: " + aid)
        finalProductSet.remove(productTag)
      }
    }

    return assembleProductListFromProductTagSet(finalProductSet)
  }

  private fun shouldFallBackToMagStripe(error: PinPadError) =
    listOf(
        PinPadError.FALLBACK,
        PinPadError.DUMB_CARD,
        PinPadError.NOT_FOUND_CARD_APPLICATION,
      )
      .contains(error)

  private fun shouldFallBackExceptToContacless(error: PinPadError) =
    when (error) {
      PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE,
      PinPadError.CONTACTLESS_FALLBACK,
      PinPadError.INVALID_DATA -> true
      else -> false
    }

  private fun canRetryFailedCardRead(pinPadError: PinPadError) =
    when (pinPadError) {
      PinPadError.MAGNETIC_CARD_READING,
      PinPadError.DUMB_CARD,
      PinPadError.CARD_CHIP_ERROR,
      PinPadError.NFC_COMMUNICATION -> true
      else -> false
    }

  private suspend fun executeGoOnChipFlow(getCardOutput: String): Boolean {
    // A magstripe read has no chip step, so the GOC output is cleared and the flow reports
    // success.
    return if (isMagstripe) {
      this.goOnChipOutput = ""
      true
    } else {
      val (tags, optionalTags) = findGocTags(getCardOutput)
      val acquirer =
        when (realAcquirer) {
          3 -> "33"
          4 -> "17"
          else -> "00"
        }

      val scrAmount = superChargeCommand.amount()
      // A user-entered amount, when present, replaces the super-charge amount.
      val amount = this.userInputAmount ?: scrAmount
      val goOnChipInput =
        converter.convert(EMVCommands.Shared.GOC().also {
          it.lengthWithoutTags(86)
          it.newAmount(amount)
          it.cashback(0)
          it.blacklistResult(0)
          it.onlineRequired(0)
          it.pinRequired(1)
          it.cryptoMode(3)
          it.masterKeyIndex(acquirer.toInt())
          it.workingKey("")
          it.riskManagement(1)
          it.terminalFloorLimit(0)
          it.targetPercentage(0)
          it.thresholdValue("")
          it.maximumTargetPercentage(0)
          it.ignored(0)
          it.requiredTagsListSize(tags)
          if (optionalTags != null) {
            it.optionalTags(optionalTags)
          }
        })

      when (val goOnChipResult = gateway.terminal.execute(goOnChipInput!!)) {
        is TerminalCommandExecutionResult.Fail -> {
          // On a failed GOC, the error's appError text is shown through a CPF command and the flow
          // returns false.
          gateway.dryRun(
            EMVCommands.Shared.CPF().also {
              it.message(getErrorMessage(goOnChipResult.error).appError)
            },
          )
          false
        }
        else -> {
          this.goOnChipOutput = (goOnChipResult as TerminalCommandExecutionResult.OK).output
          // Only mobile terminals get the processing message.
          if (gateway.terminal.type == TerminalType.Mobile) {
            sendMessageToTerminal(
              ErrorMessage("Processando", "   PROCESSANDO  ")
            )
          }
          val isExpirationDateValid =
            expirationDateService.checkExpirationDate(
              getCardOutput,
              goOnChipOutput,
            )

          // A failed date check shows a card-problem message, and the check's result is returned
          // as the outcome of the flow.
          if (!isExpirationDateValid) {
            gateway.dryRun(
              EMVCommands.Shared.CPF().also {
                it.message("Cartão com problema")
              },
            )
          }

          isExpirationDateValid
        }
      }
    }
  }

  private fun findGocTags(getCardOutput: String): Pair<String, String?> {
    // Characters 7 and 8 of the get-card output select the table record by registry id. first
    // throws if no record matches.
    val codeIndex = getCardOutput.substring(7, 9).toInt()
    val record = tableRecord!!.first { it.registryId == codeIndex }
    var tags = record.requiredEmvTags
    val optionalTags = record.optionalEmvTags
    val tagsSize = tags.substring(0, 3).toIntOrNull()
    // When the three-character prefix parses as a number, six characters are appended and the
    // prefix grows by 3, so "012" becomes "015". A non-numeric prefix leaves the tags unchanged.
    if (tagsSize != null) {
      val newSize = (tagsSize + 3).toString().padStart(3, '0')
      tags = newSize + tags.substring(3) + "9F228F"
    }
    return Pair(tags, optionalTags)
  }
}
