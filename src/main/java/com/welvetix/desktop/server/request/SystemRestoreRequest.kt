/*
 * Handles a system-restore request. execute runs reset, restore and respond in that order inside a
 * log-interception scope, so the restorer's outcome becomes a success or failure JSON reply for
 * sendData. Afterwards it builds a record from the collected logs, stores it and sends it. The
 * succeeded and responseMessage fields carry the outcome from the restore step to the reply.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.pos.service.log.LogService
import com.welvetix.desktop.server.restore.DefaultSystemRestorer
import com.welvetix.desktop.server.restore.SystemRestorer
import com.welvetix.desktop.server.type.Activity
import kotlinx.coroutines.runBlocking

class SystemRestoreRequest(message: String) : BaseRequest(message) {

    private var _systemRestorer: SystemRestorer? = null

    /**
     * On first read, a DefaultSystemRestorer is created and cached. Assigning a restorer before
     * execute replaces it.
     */
    var systemRestorer: SystemRestorer
        get() = _systemRestorer ?: DefaultSystemRestorer().also { _systemRestorer = it }
        set(value) {
            _systemRestorer = value
        }

    override val requestType: RequestType
        get() = RequestType.SYSTEM_RESTORE

    override fun cancel() {
    }

    override fun execute(sendData: (String) -> Unit) {
        val logCollector = ActivityLogCollector(Activity.SYSTEM_RESTORE)
        val interceptor: LogService.Interceptor = LogCollectionInterceptor(logCollector)

        // The three steps run inside the scope so that logs written while they run reach
        // logCollector through the interceptor.
        LogInterceptionScope(interceptor).use {
            // The fields outlive a call, so reset clears any earlier outcome first.
            reset()
            restoreSystemDefault()
            respond(sendData)
        }

        // The record is built only after the scope has closed and the reply has been sent.
        val logRecord = logCollector.toRecord()
        ActivityLogKeeper.store(logRecord)
        // The caller is blocked until the log send completes.
        runBlocking {
            ActivityLogSender().send(logRecord)
        }
    }

    private var succeeded: Boolean? = null
    private var responseMessage: String? = null

    private fun reset() {
        succeeded = null
        responseMessage = null
    }

    private fun restoreSystemDefault() {
        var error: Throwable? = null
        // A thrown exception counts as failure, and it is kept so its message can be used as the
        // reply text.
        runCatching {
            succeeded = systemRestorer.restore()
        }.onFailure {
            error = it
            succeeded = false
        }

        // On failure the error's own message is preferred over the generic one.
        responseMessage = if (succeeded == true) {
            "Sistema restaurado ao padrão"
        } else {
            error?.message ?: "Falha na restauração do sistema"
        }
    }

    private fun respond(sendData: (String) -> Unit) {
        val finalMessage = responseMessage ?: ""
        sendData(
            ResponseBodySerializer.bodyAsJSON(
                if (succeeded == true) {
                    DefaultResponse(requestType.keyword, "success", finalMessage)
                } else {
                    FailureResponse(requestType.keyword, "failed", finalMessage)
                }
            )
        )
    }

}
