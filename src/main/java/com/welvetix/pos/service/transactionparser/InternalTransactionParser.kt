/*
 * Builds TransactionData from the seller and customer receipt texts that the PIN pad flow hands
 * back, using the receipt extractors of utils/FromReceipt. Each field is read from the seller
 * receipt first and, when absent there, from the customer receipt. The payment type comes from
 * the option the caller passes when it is a known one, otherwise from the receipt wording. Both
 * receipts are kept in the result as given.
 */
package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.type.Option
import com.welvetix.pos.utils.getAID
import com.welvetix.pos.utils.getARQC
import com.welvetix.pos.utils.getAUTO
import com.welvetix.pos.utils.getAcquiring
import com.welvetix.pos.utils.getBrand
import com.welvetix.pos.utils.getCV
import com.welvetix.pos.utils.getDate
import com.welvetix.pos.utils.getDocument
import com.welvetix.pos.utils.getDocumentType
import com.welvetix.pos.utils.getHour
import com.welvetix.pos.utils.getIdPix
import com.welvetix.pos.utils.getInstallments
import com.welvetix.pos.utils.getNSU
import com.welvetix.pos.utils.getPAN
import com.welvetix.pos.utils.getPaymentType
import com.welvetix.pos.utils.getReceiptId
import com.welvetix.pos.utils.getStatus
import com.welvetix.pos.utils.getTrxId
import com.welvetix.pos.utils.getValue

internal class InternalTransactionParser : TransactionParser {

    override fun parseTransactionData(data: ParseTransactionData): TransactionData {
        val seller = data.sellerReceipt
        val customer = data.customerReceipt

        // Reads a field from the seller receipt, falling back to the customer receipt.
        fun <T> read(extract: String.() -> T?): T? = seller.extract() ?: customer.extract()

        val paymentType = data.option?.takeIf { it != Option.UNKNOWN }?.code ?: read { getPaymentType() }

        return TransactionData(
            value = read { getValue() },
            paymentType = paymentType,
            installments = read { getInstallments() },
            status = seller.ifEmpty { customer }.getStatus(),
            brand = read { getBrand() },
            acquiring = read { getAcquiring() },
            pan = read { getPAN() },
            autoCode = read { getAUTO() },
            documentType = read { getDocumentType().ifEmpty { null } } ?: "",
            document = read { getDocument()?.ifEmpty { null } } ?: "",
            nsu = read { getNSU() },
            date = read { getDate() },
            hour = read { getHour() },
            cv = read { getCV() },
            arqc = read { getARQC() },
            aid = read { getAID() },
            sellerReceipt = seller,
            customerReceipt = customer,
            transactionId = read { getTrxId() },
            receiptId = read { getReceiptId() },
            pixId = read { getIdPix() },
        )
    }
}
