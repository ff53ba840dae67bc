/*
 * Keeps all settings in memory, starting from fixed values or from Defaults, with plain getters
 * and setters for each tunable. Endpoint URLs are not stored but computed on every read. The
 * environment chooses between a production URL and a staging one. For the websocket, new-API and
 * async-confirm endpoints, a non-empty value from the current session takes precedence. Because
 * they are derived, changing environment or session changes the returned URLs immediately.
 */
package com.welvetix.pos.service.configuration

import com.welvetix.pos.Defaults
import com.welvetix.pos.service.preferences.PreferencesService
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters

internal class InternalConfigurationService(
    private val preferences: PreferencesService,
) : ConfigurationService {

    private var _logLevel: LogLevel = Defaults.logLevel
    /**
     * Defaults are built as seconds times 1000: timeout and jitter 30 000, message delay 2 000,
     * password prompt threshold 20 000.
     */
    private var _timeout: Long = 30 * 1000L
    private var _displayMessageDelay: Long = 2 * 1000L
    private var _jitter: Long = 30 * 1000L
    private var _isStrictMode: Boolean = true
    private var _environment: Environment = Defaults.environment
    /**
     * Starts at Long.MAX_VALUE, the largest Long, so no smaller limit applies until one is set.
     */
    private var _maxTransactionValue: Long = Long.MAX_VALUE
    private var _passwordPromptThreshold: Long = 20 * 1000L

    /**
     * The session starts as Session.Invalid; the session-derived endpoints below read it on every
     * access, so replacing it switches them at once.
     */
    private var _session: Session = Session.Invalid()
    private var _testParameters: TestParameters = TestParameters.TestParametersData()

    override var session: Session
        get() = _session
        set(value) {
            _session = value
        }

    override var testParameters: TestParameters
        get() = _testParameters
        set(value) {
            _testParameters = value
        }

    override var environment: Environment
        get() = _environment
        set(value) {
            _environment = value
        }

    override var isStrictMode: Boolean
        get() = _isStrictMode
        set(value) {
            _isStrictMode = value
        }

    override var logLevel: LogLevel
        get() = _logLevel
        set(value) {
            _logLevel = value
        }

    override var timeout: Long
        get() = _timeout
        set(value) {
            _timeout = value
        }

    override var displayMessageDelay: Long
        get() = _displayMessageDelay
        set(value) {
            _displayMessageDelay = value
        }

    override var jitter: Long
        get() = _jitter
        set(value) {
            _jitter = value
        }

    override val zoopApi: String
        get() = when (environment) {
            Environment.Production -> "https://api.payments.vendor.example"
            else -> "https://api.payments.staging.vendor.example"
        }

    override val zoopNewApi: String
        get() = session.lambdaEndpoint.ifEmpty {
            when (environment) {
                Environment.Production -> "https://payments.api.vendor.example"
                else -> "https://payments.api.staging.vendor.example"
            }
        }

    override val zoopTechApi: String
        get() = when (environment) {
            Environment.Production -> "https://api.vendor.example"
            else -> "https://payments.api.staging.vendor-tech.example"
        }

    override val zoopWebsocketUrl: String
        get() {
            return session.hostEndpoint.let { hostEndpoint ->
                if (hostEndpoint.isNotEmpty()) {
                    if (!hostEndpoint.startsWith("wss://")) "wss://${hostEndpoint}" else hostEndpoint
                } else {
                    when (environment) {
                        Environment.Production -> "wss://zec.vendor-pay.example"
                        else -> "wss://zec-staging.vendor.example"
                    }
                }
            }
        }

    override var maxTransactionValue: Long
        get() = _maxTransactionValue
        set(value) {
            _maxTransactionValue = value
        }

    /**
     * Unlike the other settings, these two use Kotlin's own backing fields; both start false.
     */
    override var sendErrorLogs: Boolean = false

    override var sendMetrics: Boolean = false

    override var passwordPromptThreshold: Long
        get() = _passwordPromptThreshold
        set(value) {
            _passwordPromptThreshold = value
        }

    override val asyncConfirmEndpoint: String
        get() = session.asyncConfirmEndpoint.ifEmpty {
            when (environment) {
                Environment.Production -> "https://api.payments.vendor.example"
                else -> "https://api.payments.staging.vendor.example"
            }
        }
}
