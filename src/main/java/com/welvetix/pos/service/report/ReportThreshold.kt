/*
 * Lists preset report periods plus a custom one, each carrying a display literal.
 */
package com.welvetix.pos.service.report

enum class ReportThreshold(val literal: String) {
    TODAY("Hoje"),
    YESTERDAY("Ontem"),
    DAY_BEFORE_YESTERDAY("Anteontem"),
    CUSTOM("Personalizado")
}
