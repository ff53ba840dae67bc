/*
 * Drives the whole server through its websocket routing. BeforeAll launches the PIN pad script and
 * the backend through StandIns, then runs Program on a daemon thread with ClientSocket as its
 * client socket. JUnit uses one instance and runs the tests in Order number, so they share state:
 * initialize must succeed before the later activities, and void relies on the credit sale of 1000
 * made by test 6. exchange and collect read replies from ClientSocket's queue and wait up to 90
 * seconds for each one.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.network.websocket.WebSocketCallback
import com.welvetix.desktop.server.network.websocket.WebSocketServerInterface
import com.welvetix.pos.desktop.utils.SystemInfo
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertContains
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * Runs each activity through the server's own routing (Program, as Main starts it) against the
 * PIN pad and backend stand-ins of stubs/, started here as the README starts them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ActivitiesEndToEndTest {

    /** The websocket client: hands messages to the program and queues its replies. */
    private class ClientSocket : WebSocketServerInterface {
        /**
         * startServerAndStandIns treats a non-null listener as the server being ready, and send
         * throws NullPointerException while it is still null.
         */
        override var listener: WebSocketCallback? = null
        override val clientAddress = "test-client"
        /**
         * sendFrameTxt fills this queue, possibly on the program's thread, and the test thread
         * drains it; poll waits across threads for the next reply.
         */
        val replies = LinkedBlockingQueue<String>()

        /**
         * Suspends until cancelled, so nothing arrives through run; messages reach the program
         * only through send.
         */
        override suspend fun run() = awaitCancellation()

        override suspend fun sendFrameTxt(msg: String?): Int {
            replies.add(msg!!)
            return msg.length
        }

        /**
         * Calls the program's callback directly on the calling thread, passing the encoded bytes,
         * the message length and type 1.
         */
        fun send(message: String) = listener!!.onMessage(clientAddress, message.encodeToByteArray(), message.length.toULong(), 1)
    }

    private val port = 18443
    /**
     * The same key is given to the backend, sent in initialize and expected back as accessKey
     * after activation.
     */
    private val key = "e2e-access-key"
    private val socket = ClientSocket()
    private val standIns = StandIns()
    /**
     * The PIN pad script is given this path and creates the file there. Its existence signals
     * readiness, and initialize sends the path as devicePort.
     */
    private val padLink = File(standIns.work, "pinpad-tty")

    @BeforeAll
    fun startServerAndStandIns() {
        standIns.start("pinpad", "stubs/pinpad/pinpad.py", padLink.path)
        standIns.waitFor("PIN pad stand-in") { padLink.exists() }
        // backend returns only once the port accepts connections, and it sets the JVM trust store
        // before the program makes any HTTPS call. The serial argument pairs this machine's serial
        // number with the m1, s1 and key values that initialize uses.
        standIns.backend(port, "--key", key, "--serial", "${SystemInfo().getSerialNumber()}=m1:s1:$key")
        val program = Program().also { it.clientSocket = socket }
        // A daemon thread does not keep the JVM alive after the tests, and runBlocking runs the
        // suspending execute on it.
        thread(isDaemon = true) { runBlocking { program.execute() } }
        // waitFor polls 300 times at 100 ms intervals, so the server has about 30 seconds to
        // start.
        standIns.waitFor("server") { socket.listener != null }
    }

    @AfterAll
    fun stopStandIns() = standIns.stop()

    /** Sends one request and collects the replies up to the first one that contains [until]. */
    private fun exchange(message: String, until: String = "\"finished\""): List<String> {
        // The previous activity may still be closing after its last reply, so a busy answer is retried.
        while (true) {
            // Clears leftover replies so that the first poll sees this request's own first reply.
            socket.replies.clear()
            socket.send(message)
            val first = socket.replies.poll(90, TimeUnit.SECONDS) ?: fail("no reply to $message")
            // A busy first reply means another activity is still running. Otherwise a first reply
            // that contains until is returned alone, which lets callers use single(); if it does
            // not, collect gathers the rest.
            if ("\"busy\"" !in first) return if (until in first) listOf(first) else listOf(first) + collect(until)
            // The same message is sent again after 200 ms, and the loop has no retry limit.
            Thread.sleep(200)
        }
    }

    private fun collect(until: String): List<String> {
        val replies = mutableListOf<String>()
        // Keeps polling until some reply contains until, so that reply ends the returned list. A
        // 90-second gap fails the test and lists the replies received so far.
        while (replies.none { until in it }) {
            replies += socket.replies.poll(90, TimeUnit.SECONDS) ?: fail("no \"$until\"; got $replies")
        }
        return replies
    }

    private fun payment(amount: Int, paymentType: Int, installments: Int) = exchange(
        """{"type":"payment","amount":$amount,"paymentType":$paymentType,"installments":$installments,"referenceId":"e2e"}"""
    ).joinToString("\n")

    private val initialize = """{"type":"initialize","marketplace":"m1","seller":"s1","accessKey":"$key","devicePort":"${padLink.path}",""" +
        """"endpoints":{"host":"wss://localhost:$port","lambda":"https://localhost:$port","asyncConfirm":"https://localhost:$port"}}"""

    @Test @Order(1)
    fun `initialize opens the PIN pad and points the SDK at the backend`() {
        // Uses until = status so that the answer to initialize arrives as one reply, which
        // single() checks.
        assertContains(exchange(initialize, until = "\"status\"").single(), "\"success\"")
    }

    @Test @Order(2)
    fun `a new initialize after a PIN pad status check still reaches the PIN pad`() {
        assertContains(exchange("""{"type":"pinpad"}""", "\"status\"").single(), "\"isConnected\":true")
        // The status check before this second initialize is what the test is about, and the check
        // after it must still report a connected PIN pad.
        assertContains(exchange(initialize, until = "\"status\"").single(), "\"success\"")
        assertContains(exchange("""{"type":"pinpad"}""", "\"status\"").single(), "\"isConnected\":true")
    }

    @Test @Order(3)
    fun `PIN pad status, key status and webhook answer success`() {
        assertContains(exchange("""{"type":"pinpad"}""", "\"status\"").single(), "\"isConnected\":true")
        assertContains(exchange("""{"type":"key"}""", "\"status\"").single(), "\"hasKey\":true")
        assertContains(exchange("""{"type":"webhook","activityLog":{"dispatchUrl":"https://localhost:$port/activity-log"}}""", "\"status\"").single(), "\"success\"")
    }

    @Test @Order(4)
    fun `activation gets a token, then the backend's credentials`() {
        // Collects replies until the completion text appears; both the token status and the
        // backend's key must occur somewhere among them.
        val replies = exchange("""{"type":"activation","downloadTheme":false}""", until = "Ativação realizada").joinToString("\n")
        assertContains(replies, "\"status\":\"token\"")
        assertContains(replies, "\"accessKey\":\"$key\"")
    }

    @Test @Order(5)
    fun `table load stores the backend's tables`() {
        assertContains(exchange("""{"type":"tableLoad"}""").joinToString("\n"), "Tabelas carregadas")
    }

    @Test @Order(6)
    fun `credit payment is approved with its receipt`() {
        val replies = payment(1000, 0, 1)
        assertContains(replies, "\"status\":\"success\"")
        // This approved sale of 1000 is the one that test 11 later finds and voids.
        assertContains(replies, "\"value\":1000,\"paymentType\":0")
    }

    @Test @Order(7)
    fun `debit payment runs on the card's debit application`() {
        assertContains(payment(1200, 1, 1), "\"value\":1200,\"paymentType\":1")
    }

    @Test @Order(8)
    fun `credit in installments carries the installment count`() {
        assertContains(payment(2500, 2, 3), "\"paymentType\":2,\"installments\":3")
    }

    @Test @Order(9)
    fun `a declined charge answers failure with the backend's reason`() {
        val replies = payment(1251, 0, 1)
        assertContains(replies, "Transacao negada")
        // At this amount the test expects the backend's decline reason and no success status in
        // any reply.
        assertTrue("\"status\":\"success\"" !in replies)
    }

    @Test @Order(10)
    fun `PIX shows its QR code and is approved`() {
        val replies = exchange("""{"type":"pix","amount":1500}""").joinToString("\n")
        // The qrCode status must appear among the replies, and the final one must carry
        // paymentType 4.
        assertContains(replies, "\"status\":\"qrCode\"")
        assertContains(replies, "\"value\":1500,\"paymentType\":4")
    }

    @Test @Order(11)
    fun `void lists the approved sales and cancels the selected one`() {
        val list = exchange("""{"type":"void"}""", until = "selectTransaction").last()
        // Takes the id of the sale with amount 1000, written as lowercase hex. For example,
        // "id":"a1f3","amount":"1000" yields a1f3.
        val id = Regex("\"id\":\"([0-9a-f]+)\",\"amount\":\"1000\"").find(list)?.groupValues?.get(1) ?: fail("no sale of 1000 in $list")
        // Uses send, not exchange, so the queue is not cleared and no busy retry happens; this
        // message answers the void activity that is still waiting.
        socket.send("""{"type":"voidTransaction","id":"$id"}""")
        assertContains(collect("\"finished\"").joinToString("\n"), "Transação cancelada")
    }

    @Test @Order(12)
    fun `a request while one runs is busy, and abort ends the running one`() {
        // Leaves a void activity waiting for a selection, so that the next request arrives while
        // it is still running.
        exchange("""{"type":"void"}""", until = "selectTransaction")
        socket.send("""{"type":"pinpad"}""")
        // The busy answer must be the first reply and must arrive within 10 seconds.
        assertContains(socket.replies.poll(10, TimeUnit.SECONDS) ?: fail("no busy answer"), "\"busy\"")
        socket.send("""{"type":"abort"}""")
        // abort ends the waiting void, and its first reply after the abort reports failed.
        assertContains(collect("\"finished\"").first(), "\"failed\"")
    }

    @Test @Order(13)
    fun `system restore answers success`() {
        assertContains(exchange("""{"type":"systemRestore"}""", "\"status\"").first(), "\"success\"")
    }
}
