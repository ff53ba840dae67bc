/*
 * Translates an integer response code into a ready-made payment exception object for this
 * acquirer. The code method is the only entry point: it builds a fresh exception for each known
 * value and returns it without throwing, so the caller decides whether to throw, wrap or report
 * it. Values with no branch yield null, which callers must treat as having no specific mapping.
 */
package com.welvetix.pos.exception.factory

import com.welvetix.pos.exception.AcquirerExceptionFactory
import com.welvetix.pos.exception.ZoopPaymentAccountClosingException
import com.welvetix.pos.exception.ZoopPaymentBadFormatException
import com.welvetix.pos.exception.ZoopPaymentBankDoesNotBelongToAcquirerException
import com.welvetix.pos.exception.ZoopPaymentCallForAuthorizationException
import com.welvetix.pos.exception.ZoopPaymentCardWithoutRegisteringException
import com.welvetix.pos.exception.ZoopPaymentCheckingAccountNotRegisteredException
import com.welvetix.pos.exception.ZoopPaymentConsultCardIssuerException
import com.welvetix.pos.exception.ZoopPaymentErrorException
import com.welvetix.pos.exception.ZoopPaymentExceedPasswordTriesException
import com.welvetix.pos.exception.ZoopPaymentExceedPinTriesException
import com.welvetix.pos.exception.ZoopPaymentExceedWithdrawException
import com.welvetix.pos.exception.ZoopPaymentExpiredCardException
import com.welvetix.pos.exception.ZoopPaymentInsufficientFundsException
import com.welvetix.pos.exception.ZoopPaymentInvalidAuthorizationCycleException
import com.welvetix.pos.exception.ZoopPaymentInvalidCardException
import com.welvetix.pos.exception.ZoopPaymentInvalidCryptographyKeyException
import com.welvetix.pos.exception.ZoopPaymentInvalidEstablishmentException
import com.welvetix.pos.exception.ZoopPaymentInvalidFromSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidPasswordException
import com.welvetix.pos.exception.ZoopPaymentInvalidSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidToSpecifiedAccountException
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionException
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionValueException
import com.welvetix.pos.exception.ZoopPaymentIssuerException
import com.welvetix.pos.exception.ZoopPaymentLostCardException
import com.welvetix.pos.exception.ZoopPaymentNonRegisteredInstitutionException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedTransactionInThisCycleException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedTransactionTypeForThisCardException
import com.welvetix.pos.exception.ZoopPaymentNotAllowedValueForThisCardException
import com.welvetix.pos.exception.ZoopPaymentNotDeclinedException
import com.welvetix.pos.exception.ZoopPaymentNotFoundException
import com.welvetix.pos.exception.ZoopPaymentRedoTransactionException
import com.welvetix.pos.exception.ZoopPaymentRestrictedCardException
import com.welvetix.pos.exception.ZoopPaymentStolenCardException
import com.welvetix.pos.exception.ZoopPaymentSystemErrorException
import com.welvetix.pos.exception.ZoopPaymentTimeoutException
import com.welvetix.pos.exception.ZoopPaymentTransactionInProgressException
import com.welvetix.pos.exception.ZoopPaymentUnauthorizedException
import com.welvetix.pos.exception.ZoopPaymentUnavailableInstitutionException
import com.welvetix.pos.exception.ZoopPaymentUndoneTransactionException

/**
 * Stateless implementation of AcquirerExceptionFactory with no fields, so one instance can serve
 * any number of lookups.
 */
internal class RedeExceptionFactory: AcquirerExceptionFactory {

    /**
     * Returns a new exception instance on each call rather than a shared one, so each exception
     * gets its own stack trace from where it is created. Example: code(51) gives
     * ZoopPaymentInsufficientFundsException, while code(0) or code(2) match no branch and give
     * null.
     */
    override fun code(value: Int): Throwable? {
        return when(value) {
            // Codes are not contiguous, so gaps such as 2, 4 and 7 fall through to the else branch
            // and return null.
            1 -> ZoopPaymentConsultCardIssuerException()
            3 -> ZoopPaymentInvalidEstablishmentException()
            // Eight distinct codes collapse into the same unauthorized exception, so after mapping
            // a caller can no longer tell 5 from 107; keep the raw value if that distinction
            // matters.
            5, 57, 58, 101, 102, 103, 104, 107 -> ZoopPaymentUnauthorizedException()
            6 -> ZoopPaymentErrorException()
            9 -> ZoopPaymentTransactionInProgressException()
            12 -> ZoopPaymentInvalidTransactionException()
            13 -> ZoopPaymentInvalidTransactionValueException()
            14, 109 -> ZoopPaymentInvalidCardException()
            15 -> ZoopPaymentNonRegisteredInstitutionException()
            19 -> ZoopPaymentRedoTransactionException()
            30 -> ZoopPaymentBadFormatException()
            // This is the only branch that passes a message; every other exception here is built
            // with its no-argument constructor.
            31 -> ZoopPaymentBankDoesNotBelongToAcquirerException("bank does not belong to REDE")
            38 -> ZoopPaymentExceedPasswordTriesException()
            41 -> ZoopPaymentLostCardException()
            43 -> ZoopPaymentStolenCardException()
            51 -> ZoopPaymentInsufficientFundsException()
            52 -> ZoopPaymentCheckingAccountNotRegisteredException()
            54 -> ZoopPaymentExpiredCardException()
            55 -> ZoopPaymentInvalidPasswordException()
            56 -> ZoopPaymentCardWithoutRegisteringException()
            60 -> ZoopPaymentCallForAuthorizationException()
            61 -> ZoopPaymentExceedWithdrawException()
            // 73 and 83 both map to the timeout exception, and 14 and 109 likewise share the
            // invalid-card result.
            73, 83 -> ZoopPaymentTimeoutException()
            75 -> ZoopPaymentExceedPinTriesException()
            76 -> ZoopPaymentInvalidToSpecifiedAccountException()
            77 -> ZoopPaymentInvalidFromSpecifiedAccountException()
            78 -> ZoopPaymentInvalidSpecifiedAccountException()
            79 -> ZoopPaymentNotAllowedTransactionInThisCycleException()
            80 -> ZoopPaymentNotFoundException()
            82 -> ZoopPaymentInvalidCryptographyKeyException()
            84 -> ZoopPaymentInvalidAuthorizationCycleException()
            85 -> ZoopPaymentNotDeclinedException()
            86 -> ZoopPaymentUndoneTransactionException()
            90 -> ZoopPaymentAccountClosingException()
            91 -> ZoopPaymentUnavailableInstitutionException()
            96 -> ZoopPaymentSystemErrorException()
            105 -> ZoopPaymentRestrictedCardException()
            106 -> ZoopPaymentIssuerException()
            108 -> ZoopPaymentNotAllowedValueForThisCardException()
            // To add a code, add a branch above the else. A value listed twice in a when only ever
            // reaches its first matching branch, so check for duplicates.
            110 -> ZoopPaymentNotAllowedTransactionTypeForThisCardException()
            else -> null
        }
    }

}
