/*
 * Enumerates acquirers; REDE is the only constant declared.
 */
package com.welvetix.pos.type

enum class Acquirer {
    REDE
}
