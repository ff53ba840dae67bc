/*
 * Shared constant naming the core log category.
 */
package com.welvetix.pos

object ZoopConstants {
  const val LOG_CATEGORY = "ZoopCore"
}
