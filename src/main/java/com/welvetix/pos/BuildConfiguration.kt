/*
 * Groups fixed staging and production base addresses for several payment API variants and a
 * websocket service.
 */
package com.welvetix.pos

/**
 * Hardcoded URLs for build configuration.
 */
object BuildConfiguration {
  /**
   * Each API variant has a staging and a production entry, so adding or renaming one side leaves
   * its counterpart unchanged.
   */
  const val STAGING_API_PAYMENTS_URL = "https://api.payments.staging.paygate.example"
  const val STAGING_NEW_API_PAYMENTS_URL = "https://payments.api.staging.paygate.example"
  const val PRODUCTION_NEW_API_PAYMENTS_URL = "https://payments.api.paygate.example"
  const val STAGING_TECH_API_PAYMENTS_URL = "https://payments.api.staging.paygate-tech.example"
  const val PRODUCTION_TECH_API_PAYMENTS_URL = "https://api.paygate.example"
  const val PRODUCTION_API_PAYMENTS_URL = "https://api.payments.paygate.example"
  /**
   * Websocket endpoints use the wss scheme instead of https.
   */
  const val STAGING_ZOOP_WEBSOCKET_URL = "wss://zec-staging.paygate.example"
  const val PRODUCTION_ZOOP_WEBSOCKET_URL = "wss://zec.paygate-alt.example"
}
