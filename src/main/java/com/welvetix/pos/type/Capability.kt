/*
 * Answers whether named capabilities hold by running the evaluators kept in a
 * CapabilityEvaluatorContainer. A single-name check first looks for an evaluator, then throws,
 * returns the configured default, or evaluates. evaluate() reruns every evaluator on each call, so
 * isOk and every lookup repeat all that work. plus builds a merged copy, while plusAssign changes
 * the container this instance holds.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopCapabilityException

class Capability(private val container: CapabilityEvaluatorContainer) {
    private var shouldThrowIfMissingCapabilityEvaluator: Boolean = false
    private var defaultResultOnMissingCapability: Boolean = false

    fun setThrowsIfMissingCapability(value: Boolean) {
        shouldThrowIfMissingCapabilityEvaluator = value
    }

    fun setDefaultResultOnMissingCapability(value: Boolean) {
        defaultResultOnMissingCapability = value
    }

    val allCapabilitiesName: Set<String> get() = container.names

    val isOk: Boolean get() = evaluate().absents.none()

    fun isAbsent(name: String): Boolean = !check(name)

    fun isPresent(name: String): Boolean = check(name)

    private fun check(name: String): Boolean {
        if (!container.names.contains(name)) {
            // When both options are set, throwing wins over the default result.
            if (shouldThrowIfMissingCapabilityEvaluator) {
                throw ZoopCapabilityException("missing capability evaluator for \"$name\"")
            }

            return defaultResultOnMissingCapability
        }

        // Runs every evaluator, not just this one, and then checks membership.
        return evaluate().presents.contains(name)
    }

    fun evaluate(): EvaluationResult {
        val absent = mutableSetOf<String>()
        val present = mutableSetOf<String>()

        container.names.forEach { name ->
            when {
                evaluateCapability(name) -> present.add(name)
                else -> absent.add(name)
            }
        }

        return EvaluationResult(present.toList(), absent.toList())
    }

    private fun evaluateCapability(name: String): Boolean {
        val capabilityEvaluator = getCapabilityEvaluator(name)
        return capabilityEvaluator.evaluate()
    }

    /**
     * An unknown name throws NullPointerException through the container's non-null assertion.
     */
    fun getCapabilityEvaluator(name: String): CapabilityEvaluator {
        return container.get(name)
    }

    operator fun plus(another: Capability): Capability {
        return Capability(container + another.container)
    }

    operator fun plusAssign(another: Capability) {
        // Changes the container in place, so an existing name is overwritten by the other's
        // evaluator.
        container += another.container
    }

    operator fun contains(name: String): Boolean {
        return container.contains(name)
    }

    data class EvaluationResult(
        val presents: Iterable<String>,
        val absents: Iterable<String>,
    )
}
