/*
 * Drives PayController through payments over the USB link of the PIN pad process that StandIns
 * starts. Its ZECService answers every call with the next FakeGateway from a queue, so each
 * payment plays a script of its own. The tests check three things: an aborted second payment
 * terminates its gateway, a payment without FPS keeps the parser's transaction id, and the USB
 * link is closed when the gateway cannot be set up.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.desktop.server.StandIns
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.PayResponse
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommands
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** Payments on one controller against the PIN pad stand-in and gateways that play a script. */
class PayControllerTest {
    /**
     * The PIN pad process starts as the test instance is built, and stop ends it after each test.
     */
    private val standIns = StandIns()
    private val usb = UsbInterface(standIns.pinPad().path)
    private val parser = fake<TransactionParser> { TransactionData(transactionId = "parsed") }
    private val callback = Recorder<PayResponse>()

    @AfterTest
    fun stop() = standIns.stop()

    private fun controller(connect: () -> FakeGateway): PayController {
        // Every ZECService call runs connect, so each call takes whatever gateway connect yields
        // at that moment.
        val zec = fake<ZECService> { connect() }
        return PayController(usb, zec, configuration, parser, logService, database, fake(), RemoteTerminal(usb, "test"))
    }

    /**
     * Builds a payment of amount 1000 whose responses go to the shared callback, while its
     * messages go to a recorder nobody reads.
     */
    private fun PayController.pay() = runBlocking {
        handle(DesktopPlugin.createPaymentRequestBuilder().amount(1000).callback(callback).messageCallback(Recorder()).build())
    }

    /**
     * An FPS carrying transaction id "earlier"; one test checks this id does not carry into the
     * next payment.
     */
    private fun fps() = EMVCommands.Shared.FPS().apply { transactionId("earlier") }

    @Test
    fun `a payment aborted after an approved one ends the gateway`() {
        val aborted = FakeGateway(EMVCommands.Shared.END())
        val gateways = ArrayDeque(listOf(FakeGateway(fps(), EMVCommands.Shared.END()), aborted))
        // The first gateway plays FPS then END, the second only END; the second must be terminated
        // exactly once.
        controller { gateways.removeFirst() }.apply { pay(); pay() }
        assertEquals(1, aborted.terminations)
    }

    @Test
    fun `a payment without FPS keeps its parsed transaction id`() {
        val gateways = ArrayDeque(listOf(FakeGateway(fps(), EMVCommands.Shared.END()), FakeGateway(EMVCommands.Shared.CPS(), EMVCommands.Shared.END())))
        controller { gateways.removeFirst() }.apply { pay(); pay() }
        // Across both payments the recorder must hold exactly one entry, a PayResponse with the
        // parser's id "parsed".
        assertEquals("parsed", (callback.results.single() as PayResponse).transactionData.transactionId)
    }

    @Test
    fun `the PIN pad is released when the gateway cannot be set up`() {
        // Connecting throws, the exception must reach the caller, and afterwards the USB link must
        // be closed.
        assertFailsWith<IllegalStateException> { controller { throw IllegalStateException("network unreachable") }.pay() }
        assertFalse(usb.isOpen)
    }
}
