/*
 * Maps a PinPadError to an ErrorMessage that pairs a user-facing text with a fixed-width terminal
 * text. The when groups related errors so they share one message. Every user text except the one
 * for CANCEL appends pinPadError.code, while most terminal texts leave the code out. Values
 * without their own branch fall through to a generic unexpected-error message that still shows the
 * code, padded to at least two digits.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadError

/**
 * Because of the else branch, every PinPadError value gets a message, including any not listed by
 * name.
 */
fun getErrorMessage(pinPadError: PinPadError): ErrorMessage =
    when (pinPadError) {
        // CANCEL is the only branch whose user text leaves out the code. Its terminal text is 32
        // characters, spaced so each word fills its own 16-character half, and most terminal texts
        // below follow that layout.
        PinPadError.CANCEL ->
            ErrorMessage(
                appError = "Operação cancelada",
                mPOSError = "   OPERACAO        CANCELADA    "
            )

        // These pinpad faults share one message, and here the terminal text carries the code, so
        // its length varies with the number of digits: code 5 gives 17 characters and code 12
        // gives 18.
        PinPadError.INVALID_CALL,
        PinPadError.INVALID_PARAMETER,
        PinPadError.TIMEOUT,
        PinPadError.ALREADY_OPEN,
        PinPadError.NOT_OPEN,
        PinPadError.EXECUTION,
        PinPadError.INVALID_MODEL,
        PinPadError.NOT_FOUND_FUNCTION,
        PinPadError.REQUIRED_PARAMETER,
        PinPadError.TABLE_RECORD,
        PinPadError.NOT_FOUND_APPLICATION,
        PinPadError.INVALID_SERIAL_PORT,
        PinPadError.COMMUNICATION,
        PinPadError.UNKNOWN_STATUS,
        PinPadError.INVALID_RESPONSE_FORMAT,
        PinPadError.COMMUNICATION_TIMEOUT,
        PinPadError.INTERNAL,
        PinPadError.PIN,
        PinPadError.RSP_OVERFL,
        PinPadError.ERR_MAX_ID ->
            ErrorMessage(
                appError = "Erro pinpad - ${pinPadError.code}",
                mPOSError = " ERRO PINPAD - ${pinPadError.code} "
            )

        // The user text shows the code, but the terminal text is a fixed 32-character string
        // without it.
        PinPadError.TABLE_EXPIRED ->
            ErrorMessage(
                appError = "Tabelas expiradas - ${pinPadError.code}",
                mPOSError = "     TABELAS        EXPIRADAS   "
            )

        PinPadError.MAGNETIC_CARD_READING ->
            ErrorMessage(
                appError = "Erro de leitura, tente novamente - ${pinPadError.code}",
                mPOSError = " ERRO DE LEITURA TENTE NOVAMENTE"
            )

        PinPadError.NOT_FOUND_CARD ->
            ErrorMessage(
                appError = "Cartão removido - ${pinPadError.code}",
                mPOSError = "     CARTAO         REMOVIDO    "
            )

        PinPadError.PIN_BUSY ->
            ErrorMessage(
                appError = "Pinpad ocupado, tente novamente - ${pinPadError.code}",
                mPOSError = " PINPAD OCUPADO TENTE NOVAMENTE "
            )

        // GENERIC is grouped with the two SAM errors and gets the same message; its terminal text
        // is padded with trailing spaces instead of being split into two centred halves.
        PinPadError.GENERIC,
        PinPadError.NOT_FOUND_SAM,
        PinPadError.INVALID_SAM ->
            ErrorMessage(
                appError = "Probl.mod.SAM - ${pinPadError.code}",
                mPOSError = " PROBL MOD SAM                  "
            )

        // Two chip-reading failures share one text, and the terminal version fills all 32
        // characters without leading padding.
        PinPadError.DUMB_CARD,
        PinPadError.CARD_CHIP_ERROR ->
            ErrorMessage(
                appError = "Cartão com erro ou mal inserido - ${pinPadError.code}",
                mPOSError = " CARTAO COM ERRO OU MAL INSERIDO"
            )

        // Unlike the 32-character texts, this terminal text is only 16 characters: one leading
        // space, the two words, and one trailing space.
        PinPadError.CARD_EXPIRED ->
            ErrorMessage(
                appError = "Cartão vencido - ${pinPadError.code}",
                mPOSError = " CARTAO VENCIDO "
            )

        PinPadError.CARD_INVALID_DATA ->
            ErrorMessage(
                appError = "Cartão invalidado - ${pinPadError.code}",
                mPOSError = "     CARTAO        INVALIDADO   "
            )

        PinPadError.NOT_FOUND_CARD_APPLICATION ->
            ErrorMessage(
                appError = "Modo inválido, passe o cartão - ${pinPadError.code}",
                mPOSError = " MODO INVALIDO   PASSE O CARTAO "
            )

        PinPadError.CARD_APPLICATION_NOT_AUTHORIZED ->
            ErrorMessage(
                appError = "Cartão não aceito - ${pinPadError.code}",
                mPOSError = "     CARTAO        NAO ACEITO   "
            )

        PinPadError.NFC_COMMUNICATION ->
            ErrorMessage(
                appError = "Erro de comunicação com o cartão - ${pinPadError.code}",
                mPOSError = "ERRO COMUNICACAO  COM O CARTAO  "
            )

        // Six card-data errors, FALLBACK among them, share the generic invalid-card text, whose
        // terminal form is also only 16 characters long.
        PinPadError.INVALID_CARD,
        PinPadError.CARD_NOT_AUTHORIZED,
        PinPadError.CARD_INVALID_STRUCT,
        PinPadError.CARD_PROBLEMS,
        PinPadError.CARD_INV_DATA,
        PinPadError.FALLBACK ->
            ErrorMessage(
                appError = "Cartão inválido - ${pinPadError.code}",
                mPOSError = " CARTAO INVALIDO"
            )

        // CARD_BLOCKED and CARD_BLOCKED_ are separate constants that map to the same text, which
        // is exactly 16 characters with no padding.
        PinPadError.CARD_BLOCKED,
        PinPadError.CARD_BLOCKED_ ->
            ErrorMessage(
                appError = "Cartão bloqueado - ${pinPadError.code}",
                mPOSError = "CARTAO BLOQUEADO"
            )
        PinPadError.NO_BALANCE ->
            ErrorMessage(
                appError = "Saldo insuficiente - ${pinPadError.code}",
                mPOSError = " SALDO           INSUFICIENTE   "
            )

        PinPadError.EXCEEDED_LIMIT ->
            ErrorMessage(
                appError = "Excede limite por transação - ${pinPadError.code}",
                mPOSError = " EXCEDE LIMITE   POR TRANSACAO  "
            )

        PinPadError.CARD_NOT_EFFECT ->
            ErrorMessage(
                appError = "Cartão não efetivo - ${pinPadError.code}",
                mPOSError = " CARTAO          NAO EFETIVO    "
            )

        PinPadError.INVALID_CURRENCY ->
            ErrorMessage(
                appError = "Cartão possui moeda inválida - ${pinPadError.code}",
                mPOSError = " CARTAO POSSUI   MOEDA INVALIDA "
            )

        PinPadError.INVALID_AMOUNT ->
            ErrorMessage(
                appError = "Valor inválido para transação - ${pinPadError.code}",
                mPOSError = " VALOR INVALIDO  PARA TRANSACAO "
            )

        // Several contactless branches from here on produce texts that point the user to chip or
        // stripe ("chip/tarja") instead of ending with a plain card error.
        PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE ->
            ErrorMessage(
                appError = "Modo inválido, use chip/tarja - ${pinPadError.code}",
                mPOSError = "  MODO INVALIDO   USE CHIP/TARJA"
            )

        PinPadError.CONTACTLESS_FALLBACK ->
            ErrorMessage(
                appError = "Insira ou passe o cartão- ${pinPadError.code}",
                mPOSError = " INSIRA OU PASSE  O CARTAO      "
            )

        PinPadError.MULTIPLE_CARD ->
            ErrorMessage(
                appError = "Mais de um cartão apresentado - ${pinPadError.code}",
                mPOSError = "   MAIS DE UM        CARTAO     "
            )

        PinPadError.INVALID_DATA ->
            ErrorMessage(
                appError = "Cartão invalidado, use chip/tarja - ${pinPadError.code}",
                mPOSError = "CART. INVALIDADO USE CHIP/TARJA "
            )

        PinPadError.CONTACTLESS_PROBLEMS ->
            ErrorMessage(
                appError = "Cartão inválido, use chip/tarja - ${pinPadError.code}",
                mPOSError = " CARTAO INVALIDO USE CHIP/TARJA "
            )

        PinPadError.CONTACTLESS_APPLICATION_NOT_AUTHORIZED ->
            ErrorMessage(
                appError = "Não aceito, use chip/tarja - ${pinPadError.code}",
                mPOSError = "   NAO ACEITO    USE CHIP/TARJA "
            )

        // The terminal text is exactly 32 characters: " AUTORIZE NO APP" fills the first 16 and "E
        // TENTE NOVAMENT" fills the second 16.
        PinPadError.CONTACTLESS_ON_DEVICE ->
            ErrorMessage(
                appError = "Autorize no app e tente novamente - ${pinPadError.code}",
                mPOSError = " AUTORIZE NO APPE TENTE NOVAMENT"
            )

        else -> {
            // Codes shorter than two digits get a leading zero, so code 7 becomes "07" here while
            // 42 or 123 stay unchanged. The user text below uses the raw code, so it shows 7.
            val terminalError = pinPadError.code.toString().padStart(2, '0')
            ErrorMessage(
                appError = "Erro inesperado - ${pinPadError.code}",
                mPOSError = " ERRO INESPERADO       - $terminalError     "
            )
        }
    }
