package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.type.Option

/**
 * Model class to keep all parameters while creating Transaction Data from Transaction Output
 *
 * The main function is to organize input/output parameters
 * to avoid duplicates and messy number of params
 */
data class ParseTransactionData(
    /**
     * Seller receipt part
     */
    val sellerReceipt: String,
    /**
     * Customer receipt part
     */
    val customerReceipt: String,
    /**
     * Indicates a transaction status
     */
    val option: Option?,
)
