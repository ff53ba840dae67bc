/*
 * Checks an endpoint string and reduces it to protocol plus host. An index is moved past an
 * optional protocol prefix, and the host is then read up to the next slash. Subclasses set the
 * accepted protocols and the default used when none is given. Each outcome is a Result whose error
 * gives the reason, and on failure the input comes back unchanged.
 */
package com.welvetix.desktop.server.type

/**
 * Sanitizes a server endpoint, checking its protocol against the accepted ones (or using the
 * default one when missing) and rejecting any path after the host.
 */
abstract class EndpointSanitizer protected constructor(
      val acceptedProtocols: Set<String>,
      val defaultProtocol: String
) {

   fun sanitize(endpoint: String): Result {
      if (endpoint.isBlank()) {
         return Result(endpoint, Error.IS_BLANK)
      }
      var index = 0
      val protocolDelimIndex = endpoint.indexOf(PROTOCOL_DELIMITER, startIndex = index)
      var protocol = defaultProtocol
      // A delimiter at position 0, as in "://a.com", fails this test, so the default protocol is
      // kept and scanning resumes after the delimiter.
      if (index < protocolDelimIndex) {
         protocol = endpoint.substring(index, protocolDelimIndex)
         if (protocol.isBlank()) {
            return Result(endpoint, Error.PROTOCOL_IS_BLANK)
         } else if (!acceptedProtocols.contains(protocol)) {
            return Result(endpoint, Error.UNSUPPORTED_PROTOCOL)
         }
      }
      // Without a delimiter the whole string is read as the host, so "a.com" becomes the default
      // protocol plus "://a.com".
      index = if (protocolDelimIndex < 0) index else protocolDelimIndex + PROTOCOL_DELIMITER.length
      val hostDelimIndex = endpoint.indexOf(HOST_DELIMITER, startIndex = index)
                              .let { if (it < 0) endpoint.length else it }
      if (index < hostDelimIndex) {
         val host = endpoint.substring(index, hostDelimIndex)
         return when {
            host.isBlank() -> Result(endpoint, Error.HOST_IS_BLANK)
            hostDelimIndex + 1 < endpoint.length -> Result(endpoint, Error.IS_RELATIVE)
            else -> Result("$protocol$PROTOCOL_DELIMITER$host", Error.NONE)
         }
      } else {
         return Result(endpoint, Error.NO_HOST)
      }
   }

   // Types.----------------------------------------------------------------------------------------

   data class Result(
      val endpoint: String,
      val error: Error
   ) {
      val succeeded get() = error === Error.NONE
      val failed get() = !succeeded
   }

   enum class Error {
      NONE,
      IS_BLANK,
      PROTOCOL_IS_BLANK,
      UNSUPPORTED_PROTOCOL,
      NO_HOST,
      HOST_IS_BLANK,
      IS_RELATIVE
   }

   // Constants.------------------------------------------------------------------------------------

   companion object {
      private const val PROTOCOL_DELIMITER = "://"
      private const val HOST_DELIMITER = "/"
   }

}
