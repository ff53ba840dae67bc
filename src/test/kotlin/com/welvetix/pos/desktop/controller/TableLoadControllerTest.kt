/*
 * Runs TableLoadController over the USB link of the PIN pad process, with a ZECService built for
 * each test and a Recorder for outcomes. In one test, connectGateway hands back a FakeGateway
 * whose script throws ZoopClosedConnectionException. In the other, every ZECService call throws,
 * and the USB link must be closed afterwards.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.desktop.server.StandIns
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.TableLoadResponse
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.service.zec.ZECService
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

/** Table loads against the PIN pad stand-in and a gateway that plays a script. */
class TableLoadControllerTest {
    private val standIns = StandIns()
    private val usb = UsbInterface(standIns.pinPad().path)
    private val callback = Recorder<TableLoadResponse>()

    @AfterTest
    fun stop() = standIns.stop()

    private fun load(zec: ZECService) = runBlocking {
        TableLoadController(usb, zec, configuration, logService, database, fake())
            .handle(DesktopPlugin.createTableLoadRequestBuilder().callback(callback).messageCallback(Recorder()).build())
    }

    @Test
    fun `a connection closed before the tables arrive fails the table load`() {
        // Only connectGateway answers; its gateway throws as soon as startCommand runs. The
        // exception must be the recorder's only entry, reported to the callback rather than
        // thrown.
        load(fake { if (it == "connectGateway") FakeGateway(ZoopClosedConnectionException()) else null })
        assertIs<ZoopClosedConnectionException>(callback.results.single())
    }

    @Test
    fun `the PIN pad is released when the gateway channel cannot be opened`() {
        // Here the exception escapes handle instead of reaching the callback.
        assertFailsWith<IllegalStateException> { load(fake { throw IllegalStateException("network unreachable") }) }
        assertFalse(usb.isOpen)
    }
}
