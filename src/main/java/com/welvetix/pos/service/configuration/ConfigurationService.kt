/*
 * Declares the runtime settings shared across services. It holds mutable tunables such as log
 * level, timeouts, jitter, strict mode, transaction limit and reporting flags. It also exposes
 * read-only endpoint URLs and the current session and test parameters.
 */
package com.welvetix.pos.service.configuration

import com.welvetix.pos.service.Service
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters

interface ConfigurationService : Service {

    var logLevel: LogLevel

    var timeout: Long

    var displayMessageDelay: Long

    var jitter: Long

    var isStrictMode: Boolean

    var environment: Environment

    val zoopApi: String

    val zoopNewApi: String

    val zoopTechApi: String

    val zoopWebsocketUrl: String

    val asyncConfirmEndpoint: String

    var maxTransactionValue: Long

    var sendErrorLogs: Boolean

    var sendMetrics: Boolean

    var passwordPromptThreshold: Long

    val session: Session

    val testParameters: TestParameters
}
