/*
 * Lists the kinds of activity a log record can describe, each paired with a display name string.
 */
package com.welvetix.desktop.server.type

enum class Activity(val activityName: String) {
   ACTIVATION("Activation"),
   PAYMENT("Payment"),
   PIX("pix"),
   PINPAD("pinpad"),
   TABLE_LOAD("Table load"),
   ZOOP_KEY("key"),
   CANCELLATION("Cancellation"),
   RECEIPT_REPRINT("Receipt reprint"),
   REPORT("Report"),
   UPDATE("Update"),
   SYSTEM_RESTORE("System restore")
}
