/*
 * Lists card brands and maps brand names onto them, ignoring case and surrounding whitespace, with
 * UNKNOWN as the fallback.
 */
package com.welvetix.pos.type

import kotlin.jvm.JvmStatic

enum class CardBrand {
    MASTERCARD,
    VISA,
    AMERICAN_EXPRESS,
    DINERS_CLUB,
    DISCOVER,
    ENROUTE,
    JCB,
    VISA_ELECTRON,
    ELECTRON,
    MAESTRO,
    ELO,
    AURA,
    TICKET,
    HIPERCARD,
    BANESCARD,
    HIPER,
    ALELO,
    VR,
    SODEXO,
    CREDTODOS,
    CHINA_UNION_PAY,
    /**
     * Returned by from for any name not in its table.
     */
    UNKNOWN,
    ;

    companion object {
        /**
         * Multi-word brands match only with a space, e.g. " american express " gives
         * AMERICAN_EXPRESS, but "AMERICAN_EXPRESS" gives UNKNOWN.
         */
        @JvmStatic
        fun from(name: String): CardBrand = when (name.trim().uppercase()) {
            "AURA" -> AURA
            "AMERICAN EXPRESS" -> AMERICAN_EXPRESS
            "BANESCARD" -> BANESCARD
            "DINERS CLUB" -> DINERS_CLUB
            "DISCOVER" -> DISCOVER
            "ENROUTE" -> ENROUTE
            "ELECTRON" -> ELECTRON
            "ELO" -> ELO
            "HIPER" -> HIPER
            "HIPERCARD" -> HIPERCARD
            "JCB" -> JCB
            "MAESTRO" -> MAESTRO
            "MASTERCARD" -> MASTERCARD
            "VISA" -> VISA
            "VISA ELECTRON" -> VISA_ELECTRON
            "TICKET" -> TICKET
            "ALELO" -> ALELO
            "VR" -> VR
            "SODEXO" -> SODEXO
            "CREDTODOS" -> CREDTODOS
            else -> UNKNOWN
        }
    }
}
