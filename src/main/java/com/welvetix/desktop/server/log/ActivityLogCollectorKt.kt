/*
 * Turns a collector into an ActivityLogRecord by copying its activity, context fields and entries
 * field for field.
 */
package com.welvetix.desktop.server.log

import com.welvetix.desktop.server.log.storage.ActivityLogRecord

/**
 * Fields are read when this is called, so anything set on the collector before then is carried
 * into the record.
 */
fun ActivityLogCollector.toRecord(): ActivityLogRecord {
    return ActivityLogRecord(
        activity = activity,
        datetime = datetime,
        marketplaceId = marketplaceId,
        sellerId = sellerId,
        activationId = activationId,
        serialNumber = serialNumber,
        posModel = posModel,
        comPort = comPort,
        os = os,
        environment = environment,
        wsPort = wsPort,
        logs = entries
    )
}
