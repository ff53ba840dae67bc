/*
 * Lists each receipt and report kind, with literal holding its Portuguese label text, covering
 * first and reprinted copies for both establishment and customer.
 */
package com.welvetix.pos.collection

enum class ReceiptType(val literal: String) {
    ESTABLISHMENT("VIA ESTABELECIMENTO"),
    CUSTOMER("VIA CLIENTE"),
    REPRINT_ESTABLISHMENT("REIMPRESSAO VIA ESTABELECIMENTO"),
    REPRINT_CUSTOMER("REIMPRESSAO VIA CLIENTE"),
    DETAILED_REPORT("RELATORIO DETALHADO"),
    CONSOLIDATED_REPORT("RELATORIO CONSOLIDADO"),
    SHIFT_REPORT("FECHAMENTO DE TURNO"),
    UNSUCCESSFUL_TRANSACTION_REPORT("TRANSACOES NAO EFETIVADAS")
}
