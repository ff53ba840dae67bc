/*
 * Holds one setting as a text key paired with its text value.
 */
package com.welvetix.pos.service.preferences.storage

data class Setting(
  val key: String,
  val value_: String
)
