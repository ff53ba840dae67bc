/*
 * Declares the report request builder, combining route, receipt type, report filter, shift id and
 * serial-number fields with a callback typed by ReportResponse. The filter and shift id go under
 * their own keys, with the shift id wrapped in Data so that a null id is still stored.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class ReportRequestBuilder :
    RequestBuilderBase<ReportRequestBuilder>(),
    RouteRequestField<ReportRequestBuilder>,
    ReceiptTypeRequestField<ReportRequestBuilder>,
    ReportFilterRequestField<ReportRequestBuilder>,
    ShiftIdRequestField<ReportRequestBuilder>,
    SerialNumberRequestField<ReportRequestBuilder>,
    CallbackRequestField<ReportRequestBuilder, ReportResponse>
