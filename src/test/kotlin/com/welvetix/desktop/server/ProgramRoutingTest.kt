/*
 * Checks how Program answers client messages without a PIN pad or backend. RecordingSocket
 * delivers a fixed list of messages when run is called, and replies runs runWebSocket to
 * completion and then returns what the program sent. Each call builds a new Program, so the server
 * is never initialized.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.network.websocket.WebSocketCallback
import com.welvetix.desktop.server.network.websocket.WebSocketServerInterface
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ProgramRoutingTest {

    /** Hands the given client messages to the program's listener and records its replies. */
    private class RecordingSocket(private val messages: List<String>) : WebSocketServerInterface {
        override var listener: WebSocketCallback? = null
        override val clientAddress = "test-client"
        val sent = mutableListOf<String>()

        override suspend fun run() {
            // Hands over every message in turn, without waiting for any reply in between.
            messages.forEach { listener!!.onMessage(clientAddress, it.encodeToByteArray(), it.length.toULong(), 1) }
        }

        override suspend fun sendFrameTxt(msg: String?): Int {
            sent.add(msg!!)
            return msg.length
        }
    }

    private fun replies(vararg messages: String): List<String> {
        val socket = RecordingSocket(messages.toList())
        val program = Program()
        program.clientSocket = socket
        runBlocking { program.runWebSocket() }
        // Holds only what had been sent by the time runWebSocket returned.
        return socket.sent
    }

    @Test
    fun `requests that cannot run are answered with a failure naming the reason`() {
        // Destructures the three replies in order: a payment sent before initialize, a misspelled
        // type, and text that is not JSON.
        val (uninitialized, misspelled, invalid) = replies("""{"type":"payment"}""", """{"type":"paymnt"}""", "not json")
        assertContains(uninitialized, "\"failed\"")
        assertContains(uninitialized, "Inicialize o servidor")
        assertContains(misspelled, "Você quis dizer")
        assertContains(invalid, "Requisição inválida")
    }

    @Test
    fun `a second request while one waits to run is refused as busy`() {
        val sent = replies("""{"type":"initialize","marketplace":"m","seller":"s","accessKey":"k"}""", """{"type":"initialize"}""")
        // Only one reply, the busy answer to the second message, exists by the time runWebSocket
        // returns; the first initialize has not answered yet.
        assertEquals(1, sent.size)
        assertContains(sent[0], "busy")
    }
}
