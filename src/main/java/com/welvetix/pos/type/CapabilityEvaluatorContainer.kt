/*
 * Maps capability names to evaluators. add rejects duplicate names, while plus and plusAssign
 * merge maps and let later entries overwrite earlier ones.
 */
package com.welvetix.pos.type

class CapabilityEvaluatorContainer internal constructor() {
    private val map = mutableMapOf<String, CapabilityEvaluator>()

    /**
     * A copy of the keys, so callers can iterate it even if the map changes.
     */
    internal val names: Set<String> get() = map.keys.toSet()

    internal val evaluators: Collection<CapabilityEvaluator> get() = map.values.toList()

    internal val count: Int get() = map.size

    fun add(name: String, evaluator: CapabilityEvaluator) {
        require(!map.containsKey(name)) { "$name capability evaluator already exists on container" }

        map[name] = evaluator
    }

    infix fun has(name: String): Boolean = map.containsKey(name)

    /**
     * Throws NullPointerException when no evaluator is registered under the name.
     */
    infix operator fun get(name: String): CapabilityEvaluator = map[name]!!

    operator fun plus(another: CapabilityEvaluatorContainer): CapabilityEvaluatorContainer {
        val container = CapabilityEvaluatorContainer()

        container.map.putAll(map)
        // Entries from another are put last, so they win when names collide.
        container.map.putAll(another.map)

        return container
    }

    operator fun plusAssign(another: CapabilityEvaluatorContainer) {
        map.putAll(another.map)
    }

    operator fun contains(name: String): Boolean = has(name)
}
