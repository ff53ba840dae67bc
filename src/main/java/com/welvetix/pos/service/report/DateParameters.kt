/*
 * Holds a date as plain integers. toString renders it as zero-padded dd/MM/year, the same form
 * that formatDate(false) produces.
 */
package com.welvetix.pos.service.report

data class DateParameters(val day: Int, val month: Int, val year: Int) {
    override fun toString(): String {
        return "${this.day.toString().padStart(2, '0')}/" +
                "${this.month.toString().padStart(2, '0')}/$year"
    }
}
