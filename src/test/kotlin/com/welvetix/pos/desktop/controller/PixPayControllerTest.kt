/*
 * Runs PixPayController with PIN pad display off, a UsbInterface with no path and an EMVChannel
 * whose replies come from each test's reply function. Every command sent is recorded in asked, and
 * close sets closed. The tests read the PIX command's timestamp and check that the channel is
 * closed when ask throws.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.type.ApplicationData
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Pix without the PIN pad as display, against a channel that answers [reply]. */
class PixPayControllerTest {
    private val asked = mutableListOf<EMVCommand>()
    private var closed = false

    private fun pix(reply: (EMVCommand) -> EMVCommand) = runBlocking {
        val channel = object : EMVChannel() {
            override var superChargeWasSent = false
            override val isOpen = true
            override val isAlive = true
            // The command is recorded before reply runs, so it is kept even when reply throws.
            override suspend fun ask(command: EMVCommand) = reply(command.also(asked::add))
            override fun close() { closed = true }
            override fun disconnect() {}
        }
        val zec = fake<ZECService> { channel }
        // Every PlatformService call answers the same ApplicationData.
        val platform = fake<PlatformService> { ApplicationData("1.0.0", "test") }
        val request = DesktopPlugin.createPixPaymentRequestBuilder().amount(1500).callback(Recorder())
            .messageCallback(Recorder()).qrCodeCallback(Recorder()).transactionIdCallback(Recorder())
            .displayOnPinPad(false).build()
        PixPayController(UsbInterface(null), zec, configuration, logService, fake(), database, platform).handle(request)
    }

    @Test
    fun `the PIX command carries the current time`() {
        val before = System.currentTimeMillis()
        pix { EMVCommands.Shared.END() }
        // The PIX command is expected to be the first one asked. Its timestamp is read as epoch
        // milliseconds and must lie between the clock readings taken before and after the payment.
        val timestamp = (asked.first() as EMVCommands.V6.PIX).timestamp().toLong()
        assertTrue(timestamp in before..System.currentTimeMillis(), "timestamp $timestamp")
    }

    @Test
    fun `the channel is closed when asking it fails`() {
        // Every ask throws, so the first command sent fails.
        pix { throw IOException("network unreachable") }
        assertTrue(closed)
    }
}
