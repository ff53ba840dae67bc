/*
 * Lists the kinds of value a UserInput can ask for.
 */
package com.welvetix.pos.collection

enum class UserInputType {
    CVV,
    PHONE_NUMBER,
    AMOUNT, INSTALLMENTS
}
