package com.welvetix.pos.service.route

import com.welvetix.pos.type.Request

/**
 * Routes define the mapping between paths and their action handler logic
 */
interface Controller {
    /**
     * the method called by the router to handle the request
     *
     * @param request   encapsulates the information required to process
     *                  the request
     */
    suspend fun handle(request: Request)
}
