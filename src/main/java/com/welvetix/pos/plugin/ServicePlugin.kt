/*
 * Base for plugins that also act as services; non-singleton unless overridden.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.service.Service

abstract class ServicePlugin(parameters: Parameters) : Plugin(parameters), Service {
    open val isSingleton: Boolean
        get() = false
}
