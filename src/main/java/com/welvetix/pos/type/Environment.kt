/*
 * Names the two deployment targets a caller can pick between.
 */
package com.welvetix.pos.type

enum class Environment {
    /** Staging = Homologação */
    Staging,
    Production;
}
