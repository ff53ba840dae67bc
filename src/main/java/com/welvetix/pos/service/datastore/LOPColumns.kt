/*
 * Text keys for a LOP record's credit and debit products, each with its own length field.
 */
package com.welvetix.pos.service.datastore

internal object LOPColumns {
    const val ID = "id"
    const val CREDIT_PRODUCTS = "creditProducts"
    const val CREDIT_PRODUCTS_LEN = "creditProductsLength"
    const val DEBIT_PRODUCTS = "debitProducts"
    const val DEBIT_PRODUCTS_LEN = "debitProductsLength"
}
