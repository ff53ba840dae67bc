/*
 * Builds a dashboard activation request by mixing in several field interfaces that share the
 * fields map of RequestBuilderBase. Each setter returns this same builder, so calls can be chained
 * before the request is built.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.RequestBuilderBase

class DashboardActivateRequestBuilder :
    RequestBuilderBase<DashboardActivateRequestBuilder>(),
    TokenCallbackRequestField<DashboardActivateRequestBuilder>,
    RouteRequestField<DashboardActivateRequestBuilder>,
    ConfirmCallbackRequestField<DashboardActivateRequestBuilder>,
    ThemeCallbackRequestField<DashboardActivateRequestBuilder>,
    SerialNumberRequestField<DashboardActivateRequestBuilder>,
    MarketplaceIdRequestField<DashboardActivateRequestBuilder>,
    DownloadThemeRequestField<DashboardActivateRequestBuilder> {

    /**
     * Passes the call to the TokenCallbackRequestField default. super<...> names that interface
     * explicitly, and the route, theme, serial number, marketplace and download-theme setters
     * below do the same.
     */
    override fun tokenCallback(callback: Callback<DashboardTokenResponse>): DashboardActivateRequestBuilder {
        return super<TokenCallbackRequestField>.tokenCallback(callback)
    }

    override fun route(route: String): DashboardActivateRequestBuilder {
        return super<RouteRequestField>.route(route)
    }

    /**
     * Writes the map directly instead of passing the call on. The literal must stay equal to
     * ConfirmCallbackRequestField.CALLBACK_REQUEST_FIELD__CALLBACK, or GETTER.confirmCallback will
     * find nothing and return null.
     */
    override fun confirmCallback(callback: Callback<DashboardConfirmationResponse>): DashboardActivateRequestBuilder {
        this.fields.put("dashboard_activate_callback", callback)
        return this
    }

    override fun themeCallback(callback: Callback<DashboardThemeResponse>): DashboardActivateRequestBuilder {
        return super<ThemeCallbackRequestField>.themeCallback(callback)
    }

    override fun serialNumber(value: String): DashboardActivateRequestBuilder {
        return super<SerialNumberRequestField>.serialNumber(value)
    }

    override fun marketplaceId(marketplaceId: String): DashboardActivateRequestBuilder {
        return super<MarketplaceIdRequestField>.marketplaceId(marketplaceId)
    }

    override fun downloadTheme(downloadTheme: Boolean): DashboardActivateRequestBuilder {
        return super<DownloadThemeRequestField>.downloadTheme(downloadTheme)
    }
}
