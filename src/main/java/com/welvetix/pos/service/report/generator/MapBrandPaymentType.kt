/*
 * Pairs a nullable payment type code with a nullable brand name.
 */
package com.welvetix.pos.service.report.generator

internal data class MapBrandPaymentType(val paymentType: Int?, val brand: String?)
