/*
 * Composes a table load request builder with no body of its own: routing, serial number, a message
 * callback and a result callback typed by TableLoadResponse all come from inherited fields.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class DesktopPluginTableLoadRequestBuilder : RequestBuilderBase<DesktopPluginTableLoadRequestBuilder>(),
    RouteRequestField<DesktopPluginTableLoadRequestBuilder>,
    CallbackRequestField<DesktopPluginTableLoadRequestBuilder, TableLoadResponse>,
    MessageCallbackRequestField<DesktopPluginTableLoadRequestBuilder>,
    SerialNumberRequestField<DesktopPluginTableLoadRequestBuilder>
