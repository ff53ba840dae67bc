/*
 * The internal constructor limits subclassing to this module, and the class declares no members.
 */
package com.welvetix.pos.type

abstract class Context internal constructor()
