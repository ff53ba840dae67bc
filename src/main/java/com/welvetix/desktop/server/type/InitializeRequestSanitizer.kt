/*
 * Checks an initialize request and rebuilds it from the fields that pass. sanitize resets the
 * per-call fields, stores the request, and then runs the checks in order: type, credentials,
 * device port, endpoints. The first check that fails records one Error, and the later checks are
 * skipped. Each check that passes copies its accepted values into private fields. makeResult
 * builds a fresh request from those fields only when no error was set; otherwise it returns the
 * original request. Concurrent calls on one instance would share these fields.
 */
package com.welvetix.desktop.server.type

import com.welvetix.desktop.server.request.InitializeRequestData
import com.welvetix.desktop.server.request.RequestType

class InitializeRequestSanitizer {

  /**
   * Assigned by sanitize before any check reads it, so reading it before the first sanitize call
   * throws.
   */
  private lateinit var originalRequest: InitializeRequestData
  /**
   * Holds at most one cause, because the checks stop at the first failure.
   */
  private lateinit var error: Error

  /**
   * Set to true whenever an endpoints object is present, even if every value in it is blank. In
   * that case the result carries Endpoints with null values instead of null endpoints.
   */
  private var intendToChangeEndpoints = false
  private var marketplaceId: String? = null
  private var sellerId: String? = null
  private var accessKey: String? = null
  private var customDevicePort: String? = null
  private var customWebSocketEndpoint: String? = null
  private var customLambdaEndpoint: String? = null
  private var customAsyncConfirmEndpoint: String? = null

  /**
   * request is the rebuilt copy when succeeded and the untouched original when failed.
   */
  data class Result(val request: InitializeRequestData, val error : Error) {
    val succeeded: Boolean
      get() = error == Error.NONE

    val failed: Boolean
      get() = !succeeded
  }

  enum class Error {
    NONE,
    INCOHERENT_TYPE,
    NO_MARKETPLACE_ID,
    NO_SELLER_ID,
    NO_ACCESS_KEY,
    INVALID_WEBSOCKET_ENDPOINT,
    INVALID_LAMBDA_ENDPOINT,
    INVALID_ASYNC_CONFIRM_ENDPOINT;
  }

  fun sanitize(request: InitializeRequestData): Result {

    // Without the reset, values from a previous call, such as an old custom port, would leak into
    // this result.
    reset()
    originalRequest = request

    sanitizeRequest()

    return makeResult()
  }

  private fun reset() {
    error = Error.NONE

    intendToChangeEndpoints = false
    marketplaceId = null
    sellerId = null
    accessKey = null
    customDevicePort = null
    customWebSocketEndpoint = null
    customLambdaEndpoint = null
    customAsyncConfirmEndpoint = null
  }

  private fun sanitizeRequest() {

    // && stops at the first false. sanitizeDevicePort never fails. sanitizeEndpoints records its
    // own error, so its return value is not needed here.
    if (sanitizeType() && sanitizeCredentials() && sanitizeDevicePort()) {
      sanitizeEndpoints()
    }
  }

  private fun sanitizeType(): Boolean {
    return when {
      // Exact, case-sensitive string comparison.
      originalRequest.type == RequestType.INITIALIZE.keyword -> true

      else -> {
        error = Error.INCOHERENT_TYPE
        false
      }
    }
  }

  private fun sanitizeCredentials(): Boolean {

    // Null, empty and whitespace-only values all count as absent.
    val hasMarketplaceId = !originalRequest.marketplace.isNullOrBlank()
    val hasSellerId = !originalRequest.seller.isNullOrBlank()
    val hasAccessKey = !originalRequest.accessKey.isNullOrBlank()

    val hasAllCredentialFields = hasMarketplaceId && hasSellerId && hasAccessKey
    if (hasAllCredentialFields) {
      marketplaceId = originalRequest.marketplace
      sellerId = originalRequest.seller
      accessKey = originalRequest.accessKey

      return true
    }

    // Credentials are all-or-nothing: a request with none is accepted, and the result's three
    // credential fields stay null.
    val hasNoCredentialFields = !hasMarketplaceId && !hasSellerId && !hasAccessKey
    if (hasNoCredentialFields) {
      return true
    }

    // With a partial set, the first missing field in this order is reported. For example,
    // supplying only an access key gives NO_MARKETPLACE_ID.
    error = when {
      !hasMarketplaceId -> Error.NO_MARKETPLACE_ID
      !hasSellerId -> Error.NO_SELLER_ID
      else -> Error.NO_ACCESS_KEY
    }

    return false
  }

  private fun sanitizeDevicePort(): Boolean {
    // A blank port becomes null. The value's format is not checked.
    customDevicePort = originalRequest.devicePort?.takeUnless { it.isBlank() }

    return true
  }

  private fun sanitizeEndpoints(): Boolean {
    // With no endpoints object, the result's endpoints stay null.
    val customEndpoints = originalRequest.endpoints ?: return true // no intent to change endpoint
    intendToChangeEndpoints = true

    // Blank values are skipped and stay null. For example, host " " with a valid lambda yields
    // Endpoints(null, sanitized lambda, null).
    return sanitizeWebSocketEndpoint(customEndpoints.host) && sanitizeLambdaEndpoint(customEndpoints.lambda) && sanitizeAsyncConfirmEndpoint(customEndpoints.asyncConfirm)
  }

  private fun sanitizeWebSocketEndpoint(endpoint: String?): Boolean {
    val nonBlank = endpoint?.takeUnless { it.isBlank() } ?: return true // nothing to sanitize

    // Stores the sanitizer's returned endpoint, which may differ from the input.
    val sanitizationResult = WebSocketEndpointSanitizer().sanitize(nonBlank)
    return when {
      sanitizationResult.succeeded -> {
        customWebSocketEndpoint = sanitizationResult.endpoint
        true
      }

      else -> {
        error = Error.INVALID_WEBSOCKET_ENDPOINT
        false
      }
    }
  }

  private fun sanitizeLambdaEndpoint(endpoint: String?): Boolean {
    val nonBlank = endpoint?.takeUnless { it.isBlank() } ?: return true // nothing to sanitize

    // The lambda and async-confirm endpoints are both checked by HttpEndpointSanitizer.
    val sanitizationResult = HttpEndpointSanitizer().sanitize(nonBlank)
    return when {
      sanitizationResult.succeeded -> {
        customLambdaEndpoint = sanitizationResult.endpoint
        true
      }

      else -> {
        error = Error.INVALID_LAMBDA_ENDPOINT
        false
      }
    }
  }

  private fun sanitizeAsyncConfirmEndpoint(endpoint: String?): Boolean {
    val nonBlank = endpoint?.takeUnless { it.isBlank() } ?: return true // nothing to sanitize

    val sanitizationResult = HttpEndpointSanitizer().sanitize(nonBlank)
    return when {
      sanitizationResult.succeeded -> {
        customAsyncConfirmEndpoint = sanitizationResult.endpoint
        true
      }

      else -> {
        error = Error.INVALID_ASYNC_CONFIRM_ENDPOINT
        false
      }
    }
  }

  private fun makeResult() : Result {
    val sanitizedValue = getSanitizedValue()

    return Result(sanitizedValue, error)
  }

  private fun getSanitizedValue(): InitializeRequestData {
    return when {
      // Builds the rebuilt copy only when every check passed.
      error == Error.NONE -> makeSanitizedValue()

      else -> originalRequest
    }
  }

  /**
   * Only values captured by the checks are carried into the new request.
   */
  private fun makeSanitizedValue(): InitializeRequestData =
    InitializeRequestData(
      type = RequestType.INITIALIZE.keyword,
      marketplace = marketplaceId,
      seller = sellerId,
      accessKey = accessKey,
      devicePort = customDevicePort,
      endpoints = when {
        !intendToChangeEndpoints -> null
        else -> InitializeRequestData.Endpoints(host = customWebSocketEndpoint, lambda = customLambdaEndpoint, asyncConfirm = customAsyncConfirmEndpoint)
      },
    )
}
