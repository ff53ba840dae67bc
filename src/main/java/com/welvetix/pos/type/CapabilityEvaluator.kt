/*
 * One capability check: a plugin registers an evaluator under a capability name, and Capability
 * runs evaluate each time it asks whether that capability is present.
 */
package com.welvetix.pos.type

interface CapabilityEvaluator {
    fun evaluate(): Boolean
}
