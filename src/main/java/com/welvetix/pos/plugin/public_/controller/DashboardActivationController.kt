/*
 * Activates a terminal in three stages: it creates an activation token for the device serial,
 * polls that token's status until it is confirmed, expires or is canceled, and then may fetch a
 * theme. handle copies the request's cancellation token, parameters, callbacks and serial into
 * lateinit fields, and start relies on all of them being set first. Each stage reports through its
 * own callback as start, then success or fail, then complete. A ZoopException in one stage goes to
 * that stage's callback and the next stage still runs. Confirmation stores a new valid session in
 * the configuration service, and the theme stage checks and reads that session.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.Zoop
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopInvalidDashboardActivation
import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.ConfirmCallbackRequestField
import com.welvetix.pos.plugin.DashboardConfirmationResponse
import com.welvetix.pos.plugin.DashboardThemeResponse
import com.welvetix.pos.plugin.DashboardTokenResponse
import com.welvetix.pos.plugin.DownloadThemeRequestField
import com.welvetix.pos.plugin.MarketplaceIdRequestField
import com.welvetix.pos.plugin.ThemeCallbackRequestField
import com.welvetix.pos.plugin.TokenCallbackRequestField
import com.welvetix.pos.plugin.exception.ActivationTokenExpiredException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.zec.GetZoopActivationTokenStatusResult
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Session
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * All per-request state lives in fields that handle assigns, so each call to handle overwrites
 * what the previous call stored.
 */
internal class DashboardActivationController(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val logService: LogService,
) : Controller {

    companion object {
        private const val ZOOP_FOUNDATION_PLUGIN = "ZoopFoundationPlugin"
    }

    private lateinit var tokenCallback: CallbackCallable
    private lateinit var confirmationCallback: CallbackCallable
    private lateinit var themeCallback: CallbackCallable
    private lateinit var deviceSerial: String
    private lateinit var activationToken: String
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var marketplaceId: String
    /**
     * Starts as true but is replaced by the request's downloadTheme on every handle call.
     */
    private var shouldDownloadTheme: Boolean = true

    /**
     * Activation budget of 15 minutes, held as 900000 milliseconds, which the confirmation loop
     * counts down.
     */
    private val tokenActivationExpirationTime = 15.toDuration(DurationUnit.MINUTES).inWholeMilliseconds

    /**
     * The setters may throw ZoopException before start runs, and that exception reaches the caller
     * without any callback being notified.
     */
    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken
        setParameters(request)
        setCallbacks(request)
        setDeviceSerial(request)

        start()
    }

    private fun setParameters(request: Request) {
        marketplaceId = MarketplaceIdRequestField.marketplaceId(request)
        shouldDownloadTheme = DownloadThemeRequestField.downloadTheme(request)
    }

    /**
     * A null callback throws before any stage begins, because start calls all three callbacks
     * without checking them.
     */
    private fun setCallbacks(request: Request) {
        tokenCallback = TokenCallbackRequestField.tokenCallback(request) ?: throw ZoopException("missing token callback")
        confirmationCallback = ConfirmCallbackRequestField.confirmCallback(request) ?: throw ZoopException("missing confirmation callback")
        themeCallback = ThemeCallbackRequestField.themeCallback(request) ?: throw ZoopException("missing theme callback")
    }

    /**
     * The request's serial is used first and the session's terminal is the fallback. For example,
     * an empty request serial with session terminal "T1" makes deviceSerial "T1", and if both are
     * empty the call throws.
     */
    private fun setDeviceSerial(request: Request) {
        logService.log(ZOOP_FOUNDATION_PLUGIN, "retrieving serialNumber from request")
        val providedDeviceSerial = request.suitableSerialNumber()

        if (providedDeviceSerial.isEmpty()) {
            logService.log(ZOOP_FOUNDATION_PLUGIN, "serialNumber not provided on request")
            logService.log(ZOOP_FOUNDATION_PLUGIN, "retrieving serialNumber from configurationService")
            val serialFromConfiguration = configurationService.session.terminal

            if (serialFromConfiguration.isEmpty()) {
                throw ZoopException("serialNumber not provided")
            }

            deviceSerial = serialFromConfiguration
        } else {
            deviceSerial = providedDeviceSerial
        }

        // The chosen serial is written back to the session, so it stays there even if activation
        // fails later.
        configurationService.session.terminal = deviceSerial
        logService.info(ZOOP_FOUNDATION_PLUGIN, "serialNumber: $deviceSerial")
    }

    private suspend fun start() {
        // Cleared on every run, so if the token stage fails the confirmation stage sees an empty
        // token and returns instead of reusing the token from an earlier request.
        activationToken = ""

        try {
            tokenCallback.start()
            startTokenProcess()
        } catch (e: ZoopException) {
            tokenCallback.fail(e)
        } finally {
            tokenCallback.complete()
        }

        // Runs even after a failed token stage. In that case startConfirmationProcess returns at
        // once, and the callback gets start and complete but neither success nor fail.
        try {
            confirmationCallback.start()
            startConfirmationProcess()
        } catch (e: ZoopException) {
            confirmationCallback.fail(e)
        } finally {
            confirmationCallback.complete()
        }

        // With downloadTheme false the theme callback is never touched, not even start or
        // complete.
        if (!shouldDownloadTheme) return

        try {
            themeCallback.start()
            startThemeProcess()
        } catch (e: ZoopException) {
            themeCallback.fail(e)
        } finally {
            themeCallback.complete()
        }
    }

    private suspend fun startTokenProcess() {
        logService.log(ZOOP_FOUNDATION_PLUGIN, "going to create activation token for serial \"$deviceSerial\"")
        val activationTokenResult = zecService.createZoopActivationToken(deviceSerial)

        // A null result from the service becomes a ZoopException, which start passes to
        // tokenCallback.fail.
        activationTokenResult ?: throw ZoopException("cannot create activation token for $deviceSerial")

        // Stored before success is reported, because the confirmation and theme stages both read
        // this field.
        activationToken = activationTokenResult.token

        val response = DashboardTokenResponse(
            token = activationTokenResult.token,
            serial = deviceSerial
        )

        tokenCallback.success(response)
    }

    private suspend fun startConfirmationProcess() {
        // If we do not have an activation token, nothing should happen
        if (!this::activationToken.isInitialized || activationToken.isEmpty()) {
            return
        }

        // Declared outside the loop so the last status fetched is still available after break.
        var getZoopActivationTokenStatusResult: GetZoopActivationTokenStatusResult? = null

        // Poll the token status until it becomes valid, the activation time
        // runs out or the request is canceled
        var lastVerificationTime = Clock.System.now().toEpochMilliseconds()
        // Counted down by the real time each pass takes, including network calls and the delay,
        // rather than by a fixed number of attempts.
        var remainingTimeToActivation = tokenActivationExpirationTime

        while (true) {
            logService.trace(ZOOP_FOUNDATION_PLUGIN, "checking token $activationToken for serial $deviceSerial status")

            getZoopActivationTokenStatusResult =
                zecService.getZoopActivationTokenStatus(deviceSerial, activationToken)

            // A null status ends polling at once with a ZoopException and does not use up the
            // remaining time.
            getZoopActivationTokenStatusResult ?: throw ZoopException("unable to get token status")

            logService.trace(ZOOP_FOUNDATION_PLUGIN,
                "is token $activationToken valid? ${getZoopActivationTokenStatusResult.isValid}")

            // The pause happens only while the token is still invalid, so a valid status leaves
            // the loop without waiting.
            if (getZoopActivationTokenStatusResult.isValid.not()) {
                delay(600.toDuration(DurationUnit.MILLISECONDS))
            }

            // Elapsed time since the previous check is subtracted. For example, a 200 ms call plus
            // the 600 ms pause takes about 800 ms off the 900000 ms budget on that pass.
            remainingTimeToActivation -= Clock.System.now().toEpochMilliseconds() - lastVerificationTime
            lastVerificationTime = Clock.System.now().toEpochMilliseconds()

            // Polling continues only while time remains, the token is still invalid and no cancel
            // was requested. Otherwise the checks below run in order: expiry first, then
            // cancellation, then marketplace.
            if (remainingTimeToActivation > 0
                && getZoopActivationTokenStatusResult.isValid.not()
                && cancellationToken.isCancelRequested.not()) continue

            // Checked before validity, so a token that turns valid on the same pass the budget
            // reaches zero still throws ActivationTokenExpiredException.
            if (remainingTimeToActivation <= 0L) {
                logService.error(ZOOP_FOUNDATION_PLUGIN,
                    "time to activate token $activationToken exceeded 15 minutes")
                throw ActivationTokenExpiredException()
            }

            if (cancellationToken.isCancelRequested) {
                logService.error(ZOOP_FOUNDATION_PLUGIN, "token $activationToken was manually canceled")
                throw ZoopRequestCanceledException()
            }

            // An empty requested marketplaceId skips this check. Otherwise any mismatch, including
            // a null marketplaceId in the status, rejects the activation.
            if (marketplaceId.isNotEmpty() && getZoopActivationTokenStatusResult.marketplaceId != marketplaceId) {
                logService.error(ZOOP_FOUNDATION_PLUGIN, "token $activationToken is not valid for marketplace $marketplaceId")
                throw ZoopInvalidDashboardActivation()
            }

            break
        }

        // The status is non-null here, since the loop throws on a null result before it can break.
        setSession(getZoopActivationTokenStatusResult!!)

        // The fallbacks below only affect what the callback receives; setSession has already
        // required marketplaceId, sellerId and publishableKey to be non-null.
        val confirmationResponse = DashboardConfirmationResponse(
            owner = DashboardConfirmationResponse.Owner(getZoopActivationTokenStatusResult.sellerName ?: "unknown"),
            credentials = DashboardConfirmationResponse.Credentials(
                marketplace = getZoopActivationTokenStatusResult.marketplaceId ?: "unknown",
                seller = getZoopActivationTokenStatusResult.sellerId ?: "unknown",
                terminal = deviceSerial,
                accessKey = getZoopActivationTokenStatusResult.publishableKey ?: ""
            ),
            command = DashboardConfirmationResponse.Command(getZoopActivationTokenStatusResult.cfgCommand ?: "")
        )

        confirmationCallback.success(confirmationResponse)
    }

    /**
     * Builds the new session from the status identity fields and the serial, and copies the three
     * endpoints from the current session so they stay the same.
     */
    private fun setSession(getZoopActivationTokenStatusResult: GetZoopActivationTokenStatusResult) {
        logService.info(ZOOP_FOUNDATION_PLUGIN, "registering active session")

        Session.Valid()
            .apply {
                marketplace(getZoopActivationTokenStatusResult.marketplaceId!!)
                seller(getZoopActivationTokenStatusResult.sellerId!!)
                terminal(deviceSerial)
                accessKey(getZoopActivationTokenStatusResult.publishableKey!!)
                hostEndpoint(configurationService.session.hostEndpoint)
                lambdaEndpoint(configurationService.session.lambdaEndpoint)
                asyncConfirmEndpoint(configurationService.session.asyncConfirmEndpoint)
            }
            .also {
                (configurationService as InternalConfigurationService).session = it
            }

        // Runs after the new session is stored, so every registered plugin sees the new session
        // when it decides whether to reset its database.
        Zoop.getPlugins().forEach { it.resetDatabaseIfNecessary() }
    }

    private suspend fun startThemeProcess() {
        // if we do not have a valid session or cancel is requested stop and return
        if (configurationService.session.valid.not() || cancellationToken.isCancelRequested) return

        logService.log(ZOOP_FOUNDATION_PLUGIN, "going to get theme")
        // The marketplace comes from the session that setSession just stored, not from the
        // request's marketplaceId.
        val themeResult = zecService.getTheme(
            serialNumber = deviceSerial,
            token = activationToken,
            marketplace = configurationService.session.marketplace
        )

        themeResult ?: throw ZoopException("unable to get theme")

        // Theme colors and logos are copied field by field, while the default color and both
        // timestamps come from the settings block.
        val response = DashboardThemeResponse(
            color = DashboardThemeResponse.Color(
                screen = themeResult.theme.screenColor,
                font = themeResult.theme.fontColor,
                button = themeResult.theme.btnColor,
                buttonText = themeResult.theme.btnFontColor,
                window = themeResult.theme.windowColor,
                windowText = themeResult.theme.windowFontColor,
                windowButton = themeResult.theme.windowBtnColor,
                default = themeResult.settings.default_color
            ),
            logo = DashboardThemeResponse.Logo(
                coloredBase64 = themeResult.logo.coloredBase64,
                monochromeBase64 = themeResult.logo.monochromeBase64,
                paxBase64 = themeResult.logo.paxBase64
            ),
            createdAt = themeResult.settings.created_at,
            updatedAt = themeResult.settings.updated_at
        )

        themeCallback.success(response)
    }
}
