/*
 * Single-method callback that receives an Option and can be written as a lambda.
 */
package com.welvetix.pos.type

fun interface CardApplicationHandler {
    fun handle(option: Option)
}
