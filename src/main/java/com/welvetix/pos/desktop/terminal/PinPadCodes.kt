/*
 * Names the numeric status codes a PinPad returns, with OK as 0. The numbering has gaps, such as
 * 24–29 and 35–39. The UNDEFINED_ entries hold some numbers that have no named meaning. No lookup
 * from an Int to an entry is declared here, so callers must search entries themselves.
 */
package com.welvetix.pos.desktop.terminal

enum class PinPadCodes(val code: Int) {
    OK(0),
    PROCESSING(1),
    NOTIFY(2),
    BACKSP(8),
    UNDEFINED_9(9),
    INVCALL(10),
    INVPARM(11),
    TIMEOUT(12),
    CANCEL(13),
    ALREADYOPEN(14),
    NOTOPEN(15),
    EXECERR(16),
    INVMODEL(17),
    NOFUNC(18),
    UNDEFINED_19(19),
    TABEXP(20),
    TABERR(21),
    NOAPPLIC(22),
    UNDEFINED_23(23),
    PORTERR(30),
    COMMERR(31),
    UNKNOWNSTAT(32),
    RSPERR(33),
    COMMTOUT(34),
    INTERR(40),
    MCDATAERR(41),
    ERRPIN(42),
    NOCARD(43),
    PINBUSY(44),
    SAMERR(50),
    NOSAM(51),
    SAMINV(52),
    DUMBCARD(60),
    ERRCARD(61),
    CARDINV(62),
    CARDBLOCKED(63),
    CARDNAUTH(64),
    CARDEXPIRED(65),
    CARDERRSTRUCT(66),
    CARDINVALIDAT(67),
    CARDPROBLEMS(68),
    CARDINVDATA(69),
    CARDAPPNAV(70),
    CARDAPPNAUT(71),
    NOBALANCE(72),
    LIMITEXC(73),
    CARDNOTEFFECT(74),
    VCINVCURR(75),
    ERRFALLBACK(76),
    CTLSSMULTIPLE(80),
    CTLSSCOMMERR(81),
    CTLSSINVALIDAT(82),
    CTLSSPROBLEMS(83),
    CTLSSAPPNAUT(85),
    /**
     * Declared after CTLSSAPPNAUT(85), so the order of entries is not strictly ascending by code.
     */
    CTLSSAPPNAV(84)
}
