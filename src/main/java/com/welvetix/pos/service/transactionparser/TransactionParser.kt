package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.Service

/**
 * The service to convert raw transaction output
 * to Transaction Data
 */
interface TransactionParser : Service {

    /**
     * Create Transaction Data object from device's output
     * Please ensure that all the required parameters are present in the [data]
     *
     * @param data params to perform convertion to [TransactionData]
     */
    fun parseTransactionData(data: ParseTransactionData): TransactionData
}
