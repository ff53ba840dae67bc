/*
 * Exercises several internal services one at a time. It covers the data store's file naming, event
 * delivery to two listeners of one class, the service locator after remove, the HTTP client under
 * cancellation and the websocket client after disconnect. Each test builds what it needs from one
 * configuration service over MemoryStorage. The data store test creates a file in the working
 * directory and deletes it.
 */
package com.welvetix.pos.service

import com.welvetix.desktop.server.network.websocket.WebSocketServer
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.datastore.InternalDataStoreService
import com.welvetix.pos.service.eventbus.InternalEventBusService
import com.welvetix.pos.service.locator.InternalServiceLocator
import com.welvetix.pos.service.log.InternalLogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.http.InternalHttpClient
import com.welvetix.pos.service.network.websocket.InternalWebsocketClient
import com.welvetix.pos.service.preferences.InternalPreferencesService
import com.welvetix.pos.service.preferences.storage.MemoryStorage
import com.welvetix.pos.type.Context
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ServicesTest {
    private val configuration = InternalConfigurationService(InternalPreferencesService(MemoryStorage()))

    /**
     * A GET to url with empty maps, empty strings and a timeout of 1000.
     */
    private fun request(url: String) = HttpRequest(url, "", emptyMap(), emptyMap(), 1000, HttpMethod.GET, "")

    class Named(val name: String) : Service

    class Listener(private val received: CountDownLatch) {
        /**
         * Counts down once per delivered event; the test waits for two.
         */
        fun onEvent(event: String) = received.countDown()
    }

    @Test
    fun `a database name given with its extension opens that file`() {
        InternalDataStoreService(object : Context() {}, configuration, InternalLogService(null, configuration))
            .createDatabase("payments.db") {}
        // The first delete must succeed, so payments.db was created under the name given. The
        // second must fail, so no second .db was appended.
        assertTrue(File("payments.db").delete())
        assertFalse(File("payments.db.db").delete())
    }

    @Test
    fun `two listeners of the same class both receive an event`() {
        val received = CountDownLatch(2)
        val bus = InternalEventBusService()
        // Two separate Listener instances: both subscriptions share one class but are distinct
        // bound references.
        bus.subscribe(Listener(received)::onEvent)
        bus.subscribe(Listener(received)::onEvent)
        bus.fire("event")
        // Waits up to five seconds, since delivery may happen on another thread.
        assertTrue(received.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun `a singleton registered again after removal comes from its new creator`() {
        val locator = InternalServiceLocator()
        locator.addSingleton(Named::class) { Named("old") }
        // Builds the first singleton so an instance exists before removal.
        locator.createOrGetService(Named::class)
        locator.remove(Named::class)
        locator.addSingleton(Named::class) { Named("new") }
        // Expects the new creator's instance, not the one built before remove.
        assertEquals("new", (locator.createOrGetService(Named::class) as Named).name)
    }

    @Test
    fun `cancelling a request in flight cancels the caller`() {
        // The socket is bound but never accepts, so the request gets no reply.
        ServerSocket(0).use { silent ->
            assertFailsWith<TimeoutCancellationException> {
                // withTimeout cancels after 500 ms, below the request's 1000 timeout. The
                // TimeoutCancellationException must therefore come from cancelling the caller
                // while ask waits.
                runBlocking { withTimeout(500) { InternalHttpClient(configuration).ask(request("http://127.0.0.1:${silent.localPort}")) } }
            }
        }
    }

    @Test
    fun `a dropped websocket refuses to send`() {
        // The socket is closed at once; it only serves to pick a free port for the server.
        val port = ServerSocket(0).use { it.localPort }
        // A daemon thread, so the server does not keep the JVM running after the test.
        thread(isDaemon = true) { runBlocking { WebSocketServer(port.toUShort(), timeout = 1000u).run() } }
        val client = InternalWebsocketClient(configuration)
        // Tries to open up to 50 times, 200 ms apart, because the server may not be listening yet.
        repeat(50) {
            if (!client.isOpen) {
                runBlocking { client.open(request("ws://127.0.0.1:$port/")) }
                Thread.sleep(200)
            }
        }
        assertTrue(client.isOpen)
        client.disconnect()
        // Waits up to five seconds for isOpen to turn false before sending.
        repeat(25) { if (client.isOpen) Thread.sleep(200) }
        assertFailsWith<ZoopClosedConnectionException> { client.send("frame") }
    }
}
