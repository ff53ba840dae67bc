/*
 * Turns an activity log record into a JSON object. The date, hour and activity type sit at the top
 * level, followed by optional nested info, device and system objects and an array of the record's
 * log entries, each with its own date and hour.
 */
package com.welvetix.desktop.server.serialization.json

import com.welvetix.desktop.server.log.storage.ActivityLogRecord
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun ActivityLogRecord.toJson(): JsonObject = buildJsonObject {
   put("date", datetime.date.toString())
   put("hour", datetime.time.toString())
   put("type-event", activity.name)
   environment?.let { put("environment-zoop", it.name) }
   // The info object is written only when at least one of its fields is non-null, so no empty
   // object appears; the device and system blocks below follow the same rule.
   if (marketplaceId != null || sellerId != null || activationId != null) {
      putJsonObject("info") {
         marketplaceId?.let { put("marketplace-id", it) }
         sellerId?.let { put("seller-id", it) }
         activationId?.let { put("activation-id", it) }
      }
   }
   if (serialNumber != null || posModel != null || comPort != null) {
      putJsonObject("device") {
         serialNumber?.let { put("serial-pos", it) }
         posModel?.let { put("model-pos", it) }
         comPort?.let { put("com", it) }
      }
   }
   if (os != null || wsPort != null) {
      putJsonObject("system") {
         os?.let { put("os", it.name) }
         wsPort?.let { put("websocket-port", it.toInt()) }
      }
   }
   // The logs array is always written and is empty when the record has no logs.
   putJsonArray("logs") {
      logs.forEach { log ->
         addJsonObject {
            put("date", log.datetime.date.toString())
            put("hour", log.datetime.time.toString())
            put("level", log.level.name)
            put("category", log.category)
            put("message", log.message)
         }
      }
   }
}
