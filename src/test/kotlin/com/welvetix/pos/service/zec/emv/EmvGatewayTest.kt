/*
 * Tests the EMV gateways and channel with in-memory parts. Channel hands out fixed replies in
 * order and records each command asked, and Pad answers every terminal command with OK. stub
 * builds interface proxies whose answers depend on the method name and arguments. The tests cover
 * answering a reply with a status, seller index wrap-around, a send failure on the websocket
 * channel, and how the smart gateway keeps group bindings through unbind and reset.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.datastore.Statement
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.websocket.WebsocketClient
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import java.io.IOException
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EmvGatewayTest {

    private class Channel(vararg replies: EMVCommand) : EMVChannel() {
        private val replies = replies.toMutableList()
        val asked = mutableListOf<EMVCommand>()
        override var superChargeWasSent = false
        override val isOpen = true
        override val isAlive = true
        /**
         * Each ask takes the next reply in order; once none are left, removeFirst throws
         * NoSuchElementException before the command is recorded.
         */
        override suspend fun ask(command: EMVCommand) = replies.removeFirst().also { asked += command }
        override fun close() {}
        override fun disconnect() {}
    }

    private class Pad : Terminal() {
        override val type = TerminalType.PinPad
        override val isOpen = true
        override val isConnected = true
        override suspend fun execute(command: PinPadCommand) = TerminalCommandExecutionResult.OK()
        override suspend fun closeConnection() {}
    }

    /** An interface whose methods answer [answer] of their name. */
    private inline fun <reified T> stub(crossinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a ?: emptyArray()) } as T

    /**
     * The Statement answers lastTableIndexSaved with lastIndex and every other method with null;
     * the Database answers every call with that Statement.
     */
    private fun database(lastIndex: Int?) = stub<Database> { _, _ -> stub<Statement> { n, _ -> lastIndex.takeIf { n == "lastTableIndexSaved" } } }

    @Test
    fun `an unknown reply is answered with a status and the exchange goes on`() = runBlocking<Unit> {
        // After REP the gateway must send a status and then read END, so two commands are asked in
        // all.
        val channel = Channel(Shared.REP(), Shared.END())
        InternalEMVTerminalGateway(channel, Pad(), database(null)).startCommand(Shared.VOL())
        assertEquals(2, channel.asked.size)
        // The first command asked is VOL itself; the second must be the PPComp_Status answer.
        assertIs<Shared.PPComp_Status>(channel.asked[1])
    }

    @Test
    fun `a new seller index after 99 wraps to 1`() {
        // With 99 as the last saved index, GTS run through MultiSellerAssistant must get locale 1,
        // not 100.
        val database = database(99)
        val gateway = InternalEMVTerminalGateway(Channel(), Pad(), database)
        assertEquals(1L, (MultiSellerAssistant(database, gateway).run(Shared.GTS()) as Shared.GTS).locale())
    }

    @Test
    fun `a failed send does not block the next command`() = runBlocking<Unit> {
        val socket = object : WebsocketClient {
            override val isOpen = true
            override val isHealthy = true
            override suspend fun open(request: HttpRequest) {}
            override fun addListener(listener: WebsocketClient.Listener) {}
            override fun removeListener(listener: WebsocketClient.Listener) {}
            override fun close() {}
            override fun disconnect() {}
            // Both send overloads throw, so every command the channel sends fails.
            override fun send(text: String) = throw IOException("send failed")
            override fun send(data: ByteArray) = throw IOException("send failed")
        }
        // getTimeout answers 1000; every other configuration call answers null.
        val configuration = stub<ConfigurationService> { n, _ -> 1_000L.takeIf { n == "getTimeout" } }
        val request = HttpRequest("", "", emptyMap(), emptyMap(), 0, HttpMethod.GET, "")
        val channel = InternalEMVChannel(socket, configuration, stub<PlatformService>(), request)
        // The second ask must also fail with IOException within 2 s. If it hung, withTimeout would
        // throw TimeoutCancellationException instead, and the assertion would fail.
        repeat(2) { assertFailsWith<IOException> { withTimeout(2_000) { channel.ask(Shared.GTS()) } } }
    }

    private fun smartGateway(): InternalSmartEMVTerminalGateway {
        // Every ZECService call answers a new InternalEMVTerminalGateway built from its first
        // three arguments, taken as channel, terminal and database.
        val zec = stub<ZECService> { _, a -> InternalEMVTerminalGateway(a[0] as EMVChannel, a[1] as Terminal, a[2] as Database) }
        // Each time they run, the factories make a new Channel with no replies and a new Pad.
        return InternalSmartEMVTerminalGateway(zec, { Channel() }, { Pad() }, stub<PlatformService>(), database(null))
    }

    @Test
    fun `unbinding a group from some classes keeps the action bound to the others after a reset`() = runBlocking<Unit> {
        var runs = 0
        val action: suspend (Any) -> EMVCommand? = { runs++; null }
        val smart = smartGateway()
        // After TLI is unbound, TLR stays bound. resetGateway must carry that binding to the new
        // inner gateway, so a dry run of TLR runs the action once.
        smart.bindGroup(arrayOf(Shared.TLI::class, Shared.TLR::class), action)
        smart.unbindGroup(arrayOf(Shared.TLI::class), action)
        smart.resetGateway()
        smart.dryRun(Shared.TLR())
        assertEquals(1, runs)
    }

    @Test
    fun `an unbound group no longer runs on the current gateway`() {
        var runs = 0
        val action: suspend (Any) -> EMVCommand? = { runs++; null }
        val smart = smartGateway()
        smart.bindGroup(arrayOf(Shared.TLI::class), action)
        smart.unbindGroup(arrayOf(Shared.TLI::class), action)
        // Without a reset, the unbind must already apply to the current gateway, so a dry run of
        // TLI never runs the action.
        smart.dryRun(Shared.TLI())
        assertEquals(0, runs)
    }
}
