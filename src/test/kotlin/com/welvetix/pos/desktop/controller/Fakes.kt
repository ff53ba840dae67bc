package com.welvetix.pos.desktop.controller

import com.welvetix.desktop.server.StandIns
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.datastore.Statement
import com.welvetix.pos.service.log.InternalLogService
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Session
import java.io.File
import java.lang.reflect.Proxy
import kotlin.reflect.KClass

/** An interface whose calls all answer [answer] of the method's name (null by default). */
internal inline fun <reified T> fake(crossinline answer: (String) -> Any? = { null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        if (method.name == "hashCode") 0 else answer(method.name)
    } as T

private val session = Session.Valid()
internal val configuration = fake<ConfigurationService> { mapOf("getSession" to session, "getLogLevel" to LogLevel.None)[it] }
internal val logService = InternalLogService(null, configuration)
private val statement = fake<Statement>()
internal val database = fake<Database> { statement }

/** Collects what the controller reports: responses and failures. */
internal class Recorder<T> : Callback<T>() {
    val results = mutableListOf<Any?>()
    override fun onSuccess(response: T) { results += response }
    override fun onFail(error: Throwable) { results += error }
}

/** Hands the bound action the given commands in turn; a Throwable among them is thrown. */
internal class FakeGateway(private vararg val script: Any) : EMVSmartTerminalGateway() {
    var terminations = 0
    private var action: (suspend (Any) -> EMVCommand?)? = null
    override var realAcquirer: Int? = 0
    override var cancellationToken: Request.CancellationToken? = null
    override suspend fun startCommand(command: EMVCommand) = script.forEach { if (it is Throwable) throw it else action!!(it) }
    override fun dryRun(command: EMVCommand) {}
    override suspend fun terminate(disableTerminal: Boolean, disableChannel: Boolean, disableConnection: Boolean) { terminations++ }
    override fun bindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) { this.action = action }
    override fun unbindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) {}
    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {}
    override fun unbind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {}
}

/** Starts the PIN pad stand-in of stubs/ on a link of its own and returns the link. */
internal fun StandIns.pinPad() = File(work, "pinpad-tty").also { link ->
    start("pinpad", "stubs/pinpad/pinpad.py", link.path)
    waitFor("PIN pad stand-in") { link.exists() }
}
