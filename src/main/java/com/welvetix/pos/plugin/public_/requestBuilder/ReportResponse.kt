/*
 * Wraps the report data as one response value.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportData

data class ReportResponse(val reportData: ReportData)
