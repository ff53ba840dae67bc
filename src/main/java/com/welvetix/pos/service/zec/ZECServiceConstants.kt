/*
 * Holds relative endpoint paths as compile-time string constants, nested by the same solution
 * groups as ZECService.
 */
package com.welvetix.pos.service.zec

object ZECServiceConstants {

    object TapOnPhone {
        object Symbiotic {
            const val CREATE_TERMINAL_PATH = "tap-on-phone/createTerminal"
            const val CONFIRM_TRANSACTION_PATH = "tap-on-phone/confirmTransaction"
        }
        /**
         * Same two operations as Symbiotic, but under a different base path.
         */
        object MyPinpad {
            const val CREATE_TERMINAL_PATH = "tap-on-phone-mypinpad/terminal"
            const val CONFIRM_TRANSACTION_PATH = "tap-on-phone-mypinpad/transaction/confirm"
        }
    }

    /**
     * Paths for the three PaymentIO steps: bank list, consent, then payment.
     */
    object PaymentInit {
        const val LIST_BANKS_PATH = "paymentsInitializer/banks"
        const val START_PAYMENT_PATH = "paymentsInitializer/consent"
        const val PAYMENT_PATH = "paymentsInitializer/payments"
    }

    object Smartpos {
        const val CREATE_ACTIVATION_TOKEN_PATH = "zec-login/generateToken"
        const val ACTIVATION_TOKEN_STATUS_PATH = "zec-login/status"
        const val THEME_PATH = "zec-login/themas"

        /**
         * Authorizer proxy path, kept alongside the smart POS login paths.
         */
        const val AUTHORIZER_PATH = "zec-authorizer/proxyTo"

        /**
         * One path named for both confirm and revert.
         */
        const val ASYNC_CONFIRM_REVERT_PATH = "zec/asyncrc/marketplaces"
    }

    object Commons {
        const val EVENT_SEND_PATH = "event/send"

        const val SEND_SMS_PATH = "sms/send"
    }
}
