package com.welvetix.pos.service.route

import com.welvetix.pos.service.Service

/**
 * The route service keeps the controllers that handle requests by path
 */
interface RouteService: Service {
    /**
     * adds a new route and associated action
     *
     * @param path the string path identifier such as `urn:kernel:/action`
     * @param controller the action that will be triggered on this route
     */
    fun add(path: String, controller: Controller)

    /**
     * removes the route and action identified by the
     * given path
     *
     * @param path the path to remove from the list of routes and action
     */
    fun remove(path: String)

    /**
     * retrieves an route and action that matches
     * the given path
     *
     * @param path the path to search for
     */
    fun find(path: String): Controller?

    /**
     * retrieves all routes and action from the store
     */
    fun all(): Iterable<String>
}
