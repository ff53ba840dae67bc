/*
 * Holds an hour and minute and prints them zero-padded, so 9 and 5 give 09:05.
 */
package com.welvetix.pos.service.report

data class TimeParameters(val hour: Int, val minute: Int) {
    override fun toString(): String {
        return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
    }
}
