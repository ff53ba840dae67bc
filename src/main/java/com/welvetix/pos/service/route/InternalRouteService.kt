/*
 * Keeps controllers in an in-memory map keyed by the exact path string, so add, find and remove
 * all match whole paths only, with no pattern or prefix matching.
 */
package com.welvetix.pos.service.route

class InternalRouteService: RouteService {
    private val controllers = mutableMapOf<String, Controller>()

    /**
     * adds a new route and associated action,
     * replacing any action already added on this path
     *
     * @param path the string path identifier such as `urn:kernel:/action`
     * @param controller the action that will be triggered on this route
     */
    override fun add(path: String, controller: Controller) {
        this.controllers[path] = controller
    }

    /**
     * retrieves an route and action that matches
     * the given path
     *
     * @param path the path to search for
     */
    override fun find(path: String): Controller? {
        // Returns null when no controller is registered under this exact path.
        return this.controllers[path]
    }

    /**
     * removes the route and action identified by the
     * given path
     *
     * @param path the path to remove from the list of routes and action
     */
    override fun remove(path: String) {
        this.controllers.remove(path)
    }

    /**
     * retrieves all routes and action from the store
     */
    override fun all(): Iterable<String> {
        // Copies the keys into a new list, so later add or remove calls do not change a list a
        // caller already holds.
        return this.controllers.keys.toList()
    }
}
