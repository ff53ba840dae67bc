/*
 * Declares a single shared Context subclass with no members of its own.
 */
package com.welvetix.pos.type

object JvmContext : Context()
