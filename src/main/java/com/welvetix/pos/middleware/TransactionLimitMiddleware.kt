/*
 * Rejects requests whose amount is above ConfigurationService.maxTransactionValue. Requests
 * without an amount pass through unchecked.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.ZoopConstants
import com.welvetix.pos.exception.ZoopPaymentInvalidTransactionValueException
import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService

class TransactionLimitMiddleware : Middleware() {

    override suspend fun handle(context: MiddlewareContext) {
        val request = context.request
        val locator = context.locator.accessor()
        val configurationService = locator.get(ConfigurationService::class) as ConfigurationService
        // A missing amount skips the limit check.
        val amount = AmountRequestField.GETTER.amount(request) ?: return next(context)
        // The comparison is strict, so an amount equal to the limit is allowed.
        if (amount > configurationService.maxTransactionValue) {
            (locator.optional(LogService::class) as? LogService)?.error(
                ZoopConstants.LOG_CATEGORY,
                "amount $amount exceeds transaction limit ${configurationService.maxTransactionValue}",
            )
            // The error is logged only if a LogService is registered, and it is logged before the
            // throw stops the chain.
            throw ZoopPaymentInvalidTransactionValueException()
        }
        next(context)
    }
}
